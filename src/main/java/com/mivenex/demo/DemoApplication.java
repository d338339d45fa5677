package com.mivenex.demo;

import com.mivenex.Utils.MyApplication;

/**
 * The demo distribution: MyApplication sets up only in the process named "com.mivenex." plus
 * distribute(), so the manifest package is com.mivenex.demo and this returns "demo".
 */
public class DemoApplication extends MyApplication {
	@Override
	public String distribute() {
		return "demo";
	}
}
