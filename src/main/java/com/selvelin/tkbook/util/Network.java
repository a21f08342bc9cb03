/*
 * Queries ConnectivityManager about the device's network. One method names the connection type as
 * a string, and the other reports whether the active network is both connected and available.
 */
package com.selvelin.tkbook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Network {

	public static String getNetworkType(Context mContext) {
	    ConnectivityManager conMan = (ConnectivityManager) mContext
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    String conLevel = "none";
	    //mobile
	    NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : NetworkInfo.State.UNKNOWN;
	    //wifi
	    NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : NetworkInfo.State.UNKNOWN;
	    
	    Log.v("Cartier", "getNetworkType");
	    
	    // Mobile is checked first, so when both mobile and wifi are connected or connecting the
	    // result is "mobile". A missing network type counts as UNKNOWN and falls through to
	    // "none".
	    if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
	        conLevel = "mobile";
	    } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
	        conLevel = "wifi";
	    }

	    return conLevel;
	}
    
	public static boolean getIsNetworkConnected(Context mContext) {
		
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null and returns false; otherwise both isConnected and
        // isAvailable must hold.
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo == null)
          return false;
        if (!networkInfo.isConnected())
          return false;
        if (!networkInfo.isAvailable())
          return false;
        return true;
	}
}
