/*
 * Reads display measurements from an Activity: orientation from width against height, width and
 * height in pixels, and a status bar height picked by screen density. Each method casts the
 * Context to Activity, so callers must pass an Activity. On HONEYCOMB_MR2 and later, sizes come
 * from Display.getSize; on older releases they come from getWidth and getHeight.
 */
package com.selvelin.tkbook.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class Screen {
    
    public static int getScreenOrientation(Context mContext)
    {
    	Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        
        Point size = new Point();
        
        float currentWidth = 0;
        float currentHeight = 0;
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
        	
        	currentWidth = size.x;
            currentHeight = size.y;
        } else {
        	currentWidth = display.getWidth();
            currentHeight = display.getHeight();
        }

        // Orientation is worked out from the current pixel size, not the configuration: 800 by
        // 1280 gives PORTRAIT, 1280 by 800 gives LANDSCAPE and equal sides give SQUARE.
        if(currentWidth == currentHeight){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(currentWidth < currentHeight){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
    
    @SuppressWarnings("deprecation")
	public static int getScreenWidth(Context mContext)
    {
    	Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        
        Point size = new Point();
        
        float currentWidth = 0;
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
        	currentWidth = size.x;
        } else {
        	currentWidth = display.getWidth();
        }
        
        // The float holds a whole pixel count, so casting it back to int returns the same number.
        return (int)currentWidth;
    }
    
    @SuppressWarnings("deprecation")
	public static int getScreenHeight(Context mContext)
    {
    	Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        
        Point size = new Point();
        
        float currentHeight = 0;
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        	display.getSize(size);
            currentHeight = size.y;
        } else {
            currentHeight = display.getHeight();
        }
        
        return (int) currentHeight;
    }    
    
    public static int getNotificationBarHeight(Context mContext)
    {
    	int statusBarHeight = 0;
        // On the three Honeycomb releases the method skips measuring and returns 0.
        if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB &&
       		android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR1 &&
       		android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        //minus status bar height
        		
	        DisplayMetrics metrics = new DisplayMetrics();
	        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);   
			// Heights are fixed pixel values per density bucket, so a DENSITY_HIGH screen gives
			// 38; any density not listed here, such as DENSITY_XXHIGH, leaves 0.
			switch(metrics.densityDpi){
	        		
			   case DisplayMetrics.DENSITY_HIGH:
			    statusBarHeight = 38;
			   break;
	        		
			   case DisplayMetrics.DENSITY_MEDIUM:
			    statusBarHeight = 25;
			   break;
	
			   case DisplayMetrics.DENSITY_LOW:
			    statusBarHeight = 19;
			   break;

			   case DisplayMetrics.DENSITY_XHIGH:
				statusBarHeight = 50;
				break;
			   }
        
        }        
        
        return statusBarHeight;
    }    
    
}
