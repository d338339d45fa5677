package com.mivenex.Cmd;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.ShareListener;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsTips;

/**
 * Shares a web page to WeChat: lang "title" and "msg" of the node, the link "url" of the node or
 * else the collected field "url", the app icon as thumbnail. The run ends with the share: 0 when
 * done, 1 when it failed or was cancelled.
 */
public class ActionThirdWexin implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		ShareWebMedia web = new ShareWebMedia();
		web.setTitle(Lang.get(cfg.get("title")));
		web.setDescription(Lang.get(cfg.get("msg")));
		web.setWebPageUrl(cfg.get("url").isEmpty() ? params.get("url") : cfg.get("url"));
		web.setThumb(Utils.readBitMap(MyApplication.getInstance(), ConfigActivity._mainActivity.getIcon()));
		MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), platform(), web,
				new MyShareListener(slot));
		return 0;
	}

	protected PlatformType platform() {
		return PlatformType.WEIXIN;
	}

	/**
	 * Tells the user how a share ended (lang.share.success / lang.share.fail) and ends the run of
	 * its slot (-1: none, as for the web page's share).
	 */
	public static class MyShareListener implements ShareListener {
		private final int _slot;

		public MyShareListener() {
			this(-1);
		}

		MyShareListener(int slot) {
			_slot = slot;
		}

		@Override
		public void onComplete(PlatformType type) {
			UtilsTips.showTips(Lang.get("lang.share.success"), "");
			CmdHelper.sendMessage(_slot, 0, new TreeNode(), true);
		}

		@Override
		public void onError(PlatformType type, String message) {
			UtilsTips.showTips(Lang.get("lang.share.fail"), message);
			CmdHelper.sendMessage(_slot, 1, new TreeNode(), true);
		}

		@Override
		public void onCancel(PlatformType type) {
			CmdHelper.sendMessage(_slot, 1, new TreeNode(), true);
		}
	}
}
