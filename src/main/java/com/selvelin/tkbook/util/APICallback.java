/*
 * Base callback whose default failure handler only logs the error message.
 */
package com.selvelin.tkbook.util;

import android.util.Log;

public abstract class APICallback {
	
	public APICallback() {
	}

	public void onFailure(String errorMessege) {
		Log.e("AISGameCenter", "onFailure: " + errorMessege);
	}	

}
