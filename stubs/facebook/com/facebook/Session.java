/*
 * Stand-in for the Facebook SDK's Session, compiled with the app. Sign-in is not rebuilt:
 * opening the active session succeeds at once, for the one local stand-in user of Request.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

	private static Session _activeSession;

	public static Session getActiveSession() {
		return _activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		_activeSession = new Session();
		callback.call(_activeSession, SessionState.OPENED, null);
		return _activeSession;
	}

	public boolean isOpened() {
		return this == _activeSession;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
