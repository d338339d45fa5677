package com.mivenex.Controller;

import android.content.Context;

/**
 * The vehicle list page. Only its type is used: the tab and map pages hold it as a field.
 */
public class VeclListController extends ConfigController {

	public VeclListController(Context context) {
		super(context);
	}
}
