/*
 * Stand-in for the Facebook SDK's old Facebook object, compiled with the app. Like a fresh SDK
 * object it holds no access token, so its session is not valid.
 */
package com.facebook.android;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	private String _accessToken = null;

	public Facebook(String appId) {
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return _accessToken != null;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		_accessToken = null;
		return "true";
	}
}
