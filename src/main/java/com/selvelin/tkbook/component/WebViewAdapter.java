/*
 * A WebView subclass with only the attribute constructor, so a layout can declare it by its class
 * name.
 */
package com.selvelin.tkbook.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The reader's page WebView, inflated from webview_activity.
 */
public class WebViewAdapter extends WebView {

	public WebViewAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
