/*
 * Holds app-wide constants and mutable static settings in one place: a log tag, storage folders,
 * web addresses, view tags, per-screen layout sizes, font asset paths and display values. The
 * folder constants are relative paths chained from ROOT_DIR, so changing ROOT_DIR moves every
 * other folder with it. Fields not marked final are global state that any class can reassign, and
 * every reader sees the latest assignment.
 */
package com.selvelin.tkbook.resource;

public class SharedVariable {
		
	public static final String LOG_TAG = "TKApp";
	
	public static final String ROOT_DIR = ".TKApp/";
	/**
	 * Each folder resolves to a relative path such as ".TKApp/Cache/"; FileManager joins ROOT_DIR
	 * and EBOOK_DIR onto a base directory such as external storage.
	 */
	public static final String CACHE_DIR = ROOT_DIR + "Cache/";
	public static final String EBOOK_DIR = ROOT_DIR + "Ebook/";
	public static final String TEMP_EBOOK_DIR = ROOT_DIR + "Ebook_Temp/";

	
	public static final String WEB_BASE_URL = "http://books.example/";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String[] FACEBOOK_PERMISSION = {};
	
	public static final int TAG_HOME_ACTIVITY 			= 1;
	public static final int TAG_CATEGORY_LIST_VIEW_ACTIVITY = 1;
	
	public static final int TAG_GRID_VIEW 	= 11;
	public static final int TAG_SHELVE_VIEW = 12;
	
	public static boolean isSetContentPath = false;
	
	public static String PATH_IMAGE = "http://books.example/stocks/media";
	public static String PATH_CONTENT = "http://books.example/stocks/content";
	
	/**
	 * Sizes come in pairs for each screen class and orientation, one for the grid view and one for
	 * the shelf view; they are plain ints, so the values here are only the starting ones.
	 */
	public static int XLARGE_PORTRAIT_GRIDVIEW_SIZE 			= 2;
	public static int XLARGE_PORTRAIT_SHELVEVIEW_SIZE 			= 4;
	
	public static int XLARGE_LANDSCAPE_GRIDVIEW_SIZE 			= 3;
	public static int XLARGE_LANDSCAPE_SHELVEVIEW_SIZE 			= 5;
	
	public static int LARGE_PORTRAIT_GRIDVIEW_SIZE 				= 2;
	public static int LARGE_PORTRAIT_SHELVEVIEW_SIZE 			= 3;
	
	public static int LARGE_LANDSCAPE_GRIDVIEW_SIZE 			= 2;
	public static int LARGE_LANDSCAPE_SHELVEVIEW_SIZE 			= 4;
	
	public static int XHIGH_PORTRAIT_GRIDVIEW_SIZE 				= 1;
	public static int XHIGH_PORTRAIT_SHELVEVIEW_SIZE 			= 2;
	
	public static int XHIGH_LANDSCAPE_GRIDVIEW_SIZE 			= 2;
	public static int XHIGH_LANDSCAPE_SHELVEVIEW_SIZE 			= 3;
	
	public static int PORTRAIT_GRIDVIEW_SIZE 					= 1;
	public static int PORTRAIT_SHELVEVIEW_SIZE 					= 1;
	
	public static int LANDSCAPE_GRIDVIEW_SIZE 					= 1;
	public static int LANDSCAPE_SHELVEVIEW_SIZE 				= 2;
	
	public static String FONT_FACE 								= "fonts/Thonburi.ttf";
	public static String FONT_FACE_BOLD 						= "fonts/ThonburiBold.ttf";

	public static float SCALE_DENSITY 							= 1f;		
	
	public static int SCREEN_SIZE 								= 0;
	public static int DENSITY 									= 0;
	
	public static int numGridViewColumns 						= 2;
}
