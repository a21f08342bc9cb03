/*
 * Built in code from a context alone, with no layout attributes; it adds no behaviour to WebView.
 */
package com.selvelin.tkbook.component;

import android.content.Context;
import android.webkit.WebView;

/**
 * The controller WebView the reader places beside the pages of a book that has one.
 */
public class WebViewControllerAdapter extends WebView {

	public WebViewControllerAdapter(Context context) {
		super(context);
	}
}
