package com.mivenex.Cmd;

import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Utils.TreeNode;
import com.mivenex.payment.WXPayUtil;

/**
 * Orders a payment: sends the node's "code" with the collected fields to the server, whose reply
 * body holds the order's pay parameters, and hands them to the pay app. The pay result raises the
 * pay jump (WXPayUtil), which checkLogin consumes once and then asks the server for the new
 * expiry. Nothing here marks anything paid.
 */
public class ActionPayCall extends ActionCmd {
	@Override
	protected int onReply(TreeNode reply) {
		WXPay.pay(reply.node("body").toJson(), WXPayUtil.RECEIVER);
		return 0;
	}
}
