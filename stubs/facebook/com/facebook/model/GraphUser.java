/*
 * Stand-in for the Facebook SDK's GraphUser, compiled with the app.
 */
package com.facebook.model;

public interface GraphUser {
	String getId();
}
