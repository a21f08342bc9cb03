/*
 * Stand-in for the Facebook SDK's SessionState, compiled with the app: the stand-in session is
 * only ever opened.
 */
package com.facebook;

public enum SessionState {
	OPENED
}
