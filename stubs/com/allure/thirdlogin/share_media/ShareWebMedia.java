// Stand-in for allure thirdlogin's ShareWebMedia: a web page to share (title, text, link, thumbnail).
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareWebMedia {

	private String mTitle;
	private String mDescription;
	private String mWebPageUrl;
	private Bitmap mThumb;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setWebPageUrl(String url) {
		mWebPageUrl = url;
	}

	public void setThumb(Bitmap thumb) {
		mThumb = thumb;
	}

	public String getWebPageUrl() {
		return mWebPageUrl;
	}
}
