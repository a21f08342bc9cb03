/*
 * Stand-in for the Facebook SDK's Request, compiled with the app. The /me request answers, on
 * the calling thread, with the one local stand-in user when its session is open.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public static final String STAND_IN_USER_ID = "stand-in-user";

	private Session _session;
	private GraphUserCallback _callback;

	private Request(Session session, GraphUserCallback callback) {
		_session = session;
		_callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		GraphUser user = null;
		if (_session != null && _session.isOpened()) {
			user = new GraphUser() {
				public String getId() {
					return STAND_IN_USER_ID;
				}
			};
		}
		_callback.onCompleted(user, new Response());
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
