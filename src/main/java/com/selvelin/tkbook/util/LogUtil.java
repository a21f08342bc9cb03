package com.selvelin.tkbook.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.tkbook.resource.SharedVariable;

import java.io.File;
import java.io.IOException;

public class LogUtil {
	
	/** File we output our log to (if set via saveLogcat Method) */  
	private static File _outputFile;
	
	/** Write the Logcat to a File
	  * @param context Context
	  */   
	public static void saveLogcatToFile(Context context) 
	        throws IOException { 
	    // Shows a Toast, so it must be called on a thread with a Looper.
	    Toast.makeText(context, "saveLogcatToFile", Toast.LENGTH_SHORT).show();
	    Log.v(SharedVariable.LOG_TAG, "saveLogcatToFile");
	   
	    // The output file is resolved once and then cached, so later calls reuse it even if the
	    // storage state has changed.
	    if(_outputFile == null) { 
	    	
	    	File workingDir;
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            // We can read and write the media
	            workingDir = new File(Environment.getExternalStorageDirectory(), SharedVariable.ROOT_DIR);
	        } else {
	            // Load another directory, probably local memory
	            workingDir = context.getCacheDir();
	        }
	        

	    	_outputFile = new File(workingDir, "logcat.txt"); 
	    }
	                
	    // Starts a new logcat process on every call and does not wait for it. Failure to start
	    // throws IOException to the caller.
	    Process process = Runtime.getRuntime().exec("logcat -f " + _outputFile.getAbsolutePath()); 
	    Log.v(SharedVariable.LOG_TAG, "_outputFile: " + _outputFile + " ,process: " + process);
	}
}
