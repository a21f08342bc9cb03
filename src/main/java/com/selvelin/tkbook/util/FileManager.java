/*
 * Manages app files on external storage and in an app-private directory. It writes and reads a
 * cache text file, checks storage state with toasts, finds ebook folders, measures free space in
 * megabytes and deletes folder contents recursively. External paths are built from
 * Environment.getExternalStorageDirectory() plus the relative folders in SharedVariable. The
 * write, ebook lookup and external free-space methods first require the state MEDIA_MOUNTED.
 * getEbookDirInternal and getAvailableInternalStorageSize both work on the private directory from
 * getDir("TKApp").
 */
package com.selvelin.tkbook.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.tkbook.resource.SharedVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {
	
	public static void writeToTextFile(String fContent){
	    // Nothing is written, and nothing is reported, unless external storage is mounted
	    // read-write.
	    boolean isExternalStorageReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    if (isExternalStorageReady) {
	        // saves a file called "cache.txt" in the app root folder, next to a .nomedia marker

	    	try {
	    	    File nomediaFolder = new File(Environment.getExternalStorageDirectory(), SharedVariable.ROOT_DIR);
	    	    
	    	    Log.v(SharedVariable.LOG_TAG, "create nomedia 1");
	    	    if(!nomediaFolder.exists()){
	    	    	Log.v(SharedVariable.LOG_TAG, "create nomedia 2");
	    	    	nomediaFolder.mkdirs();
	    	    }
	    	    String NOMEDIA_FILE = ".nomedia";
	    	    File nomediaFile = new File (nomediaFolder, NOMEDIA_FILE);
	    	    
	    	    Log.v(SharedVariable.LOG_TAG, "create nomedia 3");
	    	    // An empty .nomedia file tells the media scanner to skip this folder; if creating
	    	    // it fails, the failure is logged and the cache write still goes ahead.
	    	    if(!nomediaFile.exists()){ 
	    	    	Log.v(SharedVariable.LOG_TAG, "create nomedia 4");
	    	    	try {
						nomediaFile.createNewFile();
						Log.v(SharedVariable.LOG_TAG, "create nomedia 5");
					} catch (IOException e) {
						e.printStackTrace();
						Log.v(SharedVariable.LOG_TAG, "create nomedia 6 : " + e.getLocalizedMessage());
					}
	    	    }
			    File noteFile = new File( nomediaFolder , "cache.txt" );
		        // FileWriter replaces any existing cache.txt, so the file holds only the latest
		        // content.
		        FileWriter writer = new FileWriter(noteFile);
		        try {
					writer.write( fContent );
					writer.flush();
		        } finally {
					writer.close();    
		        }
	    	    
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Opens the cache.txt that writeToTextFile writes under ROOT_DIR. It returns null when the
	 * file is missing or cannot be opened, and the caller must close any stream it gets back.
	 */
	public static InputStream readTextFile(){
		File noteFile = new File( Environment.getExternalStorageDirectory() , SharedVariable.ROOT_DIR + "cache.txt");
		FileInputStream iStream = null;
		if(noteFile.exists()){
			try {
				iStream = new FileInputStream(noteFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return iStream;
	}

	public static Boolean checkSDCard(Context mContext) {

		Boolean isStorageReady = false;
		
		String auxSDCardStatus = Environment.getExternalStorageState();

		//if sd card is ok
		if(auxSDCardStatus.equals(Environment.MEDIA_MOUNTED)){
			
			// Only MEDIA_MOUNTED returns true; every other state returns false, with a toast for
			// each listed state and silently for any state not listed.
			isStorageReady = true;
			//if sdcard is in read only more
			
		} else if(auxSDCardStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
			Toast.makeText(mContext, "Warning, the SDCard it's only in read mode.\n" +
					"this does not result in malfunction of the read aplication", Toast.LENGTH_LONG).show();
			//if sdcard not exist or bad removed or has a wrong file systen
		} else if (auxSDCardStatus.equals(Environment.MEDIA_NOFS)){
			
			Toast.makeText(mContext, "Error, the SDCard can be used, it has not a corret format or is not formated.", 
					Toast.LENGTH_LONG).show();
			
			//the device has no sdcard
		} else if (auxSDCardStatus.equals(Environment.MEDIA_REMOVED)){
			
			Toast.makeText(mContext, "Error, the SDCard is not found, to use the reader you need insert a SDCard on the device.", 
					Toast.LENGTH_LONG).show();
			//in this case the device has a sdcard but is connect by usb, so the sdcard its unacessible
		} else if (auxSDCardStatus.equals(Environment.MEDIA_SHARED)) {
			
			Toast.makeText(mContext, "Error, the SDCard is not mounted beacuse is using connected by USB. Plug out and try again.", 
					Toast.LENGTH_LONG).show();
			//the sdcard cant be mounted
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTABLE)) {
			
			Toast.makeText(mContext, "Error, the SDCard cant be mounted.\n" +
					"The may be happend when the SDCard is corrupted or crashed.", 
					Toast.LENGTH_LONG).show();
			//the sdcard is on the device but is not mounted
		} else if (auxSDCardStatus.equals(Environment.MEDIA_UNMOUNTED)) {
			
			Toast.makeText(mContext, "Error, the SDCard is on the device but is not mounted." +
					"Mount it before use the app.", 
					Toast.LENGTH_LONG).show();
		}
		
		return isStorageReady;
	}

	public static File getEbookDir(String contentFolder){
		
		File ebookDIR = null;
		
		boolean isStorageReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isStorageReady){
			// The path is external storage plus .TKApp/Ebook/ plus contentFolder; for example,
			// "123" gives .TKApp/Ebook/123.
			File file = new File(Environment.getExternalStorageDirectory(), SharedVariable.EBOOK_DIR + contentFolder);
			
			File htmlFile = new File(file, "index.html");
			
			// A folder counts as an ebook only if it contains index.html; otherwise, or when
			// storage is not mounted, the result is null.
			if(htmlFile.exists()){
				ebookDIR = file;
			}
		}	
		
		return ebookDIR;
	}
	
	public static File getEbookDirInternal(String contentFolder, Context mContext){
		
		File ebookDIR = null;
		
			ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
			// getDir returns the private TKApp directory and creates it if needed; EBOOK_DIR and
			// contentFolder are then nested inside it.
			File directory = cw.getDir("TKApp", Context.MODE_PRIVATE);			

			ebookDIR = new File(directory.getAbsolutePath(), SharedVariable.EBOOK_DIR + contentFolder);
			
			Log.v(SharedVariable.LOG_TAG, "getEbookDirInternal ebookDir ==> " + ebookDIR);
			
			File htmlFile = new File(ebookDIR, "index.html");
			
			// This is the same index.html test as in getEbookDir, but storage state is not checked
			// here.
			if(!htmlFile.exists()){
				ebookDIR = null;
			}
		
		return ebookDIR;
	}
	
	public static float getAvailableExternalStorageSize(Context mContext){
		float size = 0;
		boolean isStorageReady = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(isStorageReady){
			String extStorageDirectory = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(extStorageDirectory);
			long blockSize =  stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes are available blocks times block size, computed as a long before the
			// float division to megabytes; 1000 blocks of 4096 bytes give 4,096,000 / 1,048,576 ≈
			// 3.91.
			size = availableBlocks * blockSize / (1024f * 1024f);
		}
		return size;
	}
	
	public static float getAvailableInternalStorageSize(Context mContext){
		
		ContextWrapper cw = new ContextWrapper(mContext.getApplicationContext());
		File directory = cw.getDir("TKApp", Context.MODE_PRIVATE);
		
		String extStorageDirectory = directory.getAbsolutePath();
		// Measures the file system that holds the private TKApp directory, with the same megabyte
		// calculation as the external version.
		StatFs stat = new StatFs(extStorageDirectory);
		long blockSize =  stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		float size = availableBlocks * blockSize / (1024f * 1024f);
		
		return size;
	}
	
	public static void doDeleteFile(File bookFolder) {
		Log.v(SharedVariable.LOG_TAG, "2 deleteFile() => " + bookFolder);	
		
		// Subdirectories are emptied recursively before their own delete call, since File.delete
		// fails on a non-empty directory; bookFolder itself is left in place, empty.
		for (File file : bookFolder.listFiles()) {
			if (file.isDirectory()) {
				doDeleteFile(file);
			}
			Log.v(SharedVariable.LOG_TAG, "2 deleteFile() delete Files  => " + file);			
			file.delete();
		}

	}
	
}
