/*
 * Shows the user's ebook list as a grid or as shelves, loads that list in a background task, and
 * applies a category filter picked in CategoryActivity. onCreate reads the screen metrics and sets
 * up the database, image loader and download pool. It may reopen a saved web view, then starts
 * FetchAllDataAsyncTask, whose onPostExecute either wires up the controls on the first load or
 * reapplies the filter and rebuilds the adapter on a refresh. _ebookList holds the full fetched
 * list and _tempEbookList holds what the grid shows: the same list object, or a filtered copy
 * padded with empty EbookObject entries in shelf mode so the last row is full. checkGridViewLayout
 * writes the column count to SharedVariable.numGridViewColumns, and it must run before the shelf
 * padding because the padding depends on that count. Many fields are public static, so their state
 * is shared with any code that reads them and outlives this instance.
 */
package com.selvelin.tkbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.selvelin.tkbook.component.EbookGridViewItem;
import com.selvelin.tkbook.component.EbookShelfItem;
import com.selvelin.tkbook.db.DatabaseAdapter;
import com.selvelin.tkbook.facebook.FacebookConnector;
import com.selvelin.tkbook.resource.CategoryObject;
import com.selvelin.tkbook.resource.Ebook;
import com.selvelin.tkbook.resource.EbookObject;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.FontFace;
import com.selvelin.tkbook.util.Network;
import com.selvelin.tkbook.util.Screen;
import com.selvelin.tkbook.util.image.ImageLoader;
import com.selvelin.tkbook.util.request.DownloadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import th.or.evtetix.tkapp.R;

public class HomeActivity extends Activity {

	/**
	 * Passed to each FacebookConnector built here, both in onCreate and in the background task.
	 */
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * View-mode ids stored in _currentView; the mode picks the adapter type, the padding and the
	 * column count.
	 */
	private static final int GRID_VIEW_ID = 11;
	private static final int SHELVES_VIEW_ID = 12;
	/**
	 * Request code for CategoryActivity; onActivityResult forwards every other request code to the
	 * Facebook session.
	 */
	private static final int GET_CATEGORY_REQUEST = 1;

	private LinearLayout _informationLayout;
	private ImageButton _menuButton ,_refreshButton, _gridViewButton, _shelvesViewButton;
	private Button _headerTitle;
	
	private ProgressBar _progressBar;
	
	/**
	 * Holds GRID_VIEW_ID or SHELVES_VIEW_ID; it is static, so the value is shared across
	 * instances.
	 */
	public static int _currentView;
	
	public static GridView _ebookGridView;
	public static DownloadPool _downloadPool;
	public static ImageLoader _imageLoader;
	public static int _lastDownload;
	/**
	 * Stays null until initGridView first runs, which is why onResume and onConfigurationChanged
	 * check it before notifying.
	 */
	public static ArrayAdapter<EbookObject> _adapter = null;
	private DatabaseAdapter _db = null;
	
	/**
	 * Keyed by category id; mapTempEbookList looks categories up here and skips ids that have no
	 * entry.
	 */
	public static SparseArray<CategoryObject> _categoryList = new SparseArray<CategoryObject>();
	public static List<EbookObject> _ebookList = new ArrayList<EbookObject>();
	/**
	 * The list the adapter shows: either _ebookList itself or a filtered copy, plus any shelf
	 * padding.
	 */
	public static List<EbookObject> _tempEbookList = new ArrayList<EbookObject>();

	/**
	 * Replaced in onCreate by whatever the database adapter returns for all stored ebooks.
	 */
	public static Map<String, Object> _downloadedEbookList = new HashMap<String, Object>();
	
	public static List<HashMap<String, Object>> _contentQueqeArray = new ArrayList<HashMap<String,Object>>();
	
	private FacebookConnector _facebookConnector;
	
	// The category filter a refresh applies again; null shows the whole list.
	private List<Integer> _categoryIdList = null;

	Context _context;
	
	private SharedPreferences _sharedPreference;

	SharedPreferences controllerHistory, urlHistory, eventAction;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		Typeface mFont = Typeface.createFromAsset(this.getAssets(), SharedVariable.FONT_FACE_BOLD);
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content)
				.getRootView();
		// Applies the bold asset font to the views under the root view.
		FontFace.setFontFace(mContainer, mFont);

		Log.v("TKApp", "WEBVIEW : onBackPress ==> _rootUrl => Hello HomeActivity Class ");

		_db = new DatabaseAdapter(HomeActivity.this);
		
		_imageLoader = new ImageLoader(this);

		_sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

		_downloadPool = new DownloadPool(HomeActivity.this);

		_ebookGridView = (GridView)findViewById(R.id.ebook_grid_view);
		_informationLayout = (LinearLayout)findViewById(R.id.information_layout);
		
		_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		_headerTitle = (Button)findViewById(R.id.header_title);
		_refreshButton = (ImageButton) findViewById(R.id.refresh_button);
		_gridViewButton = (ImageButton) findViewById(R.id.grid_view_button);

		_gridViewButton.setSelected(true);
		
		_shelvesViewButton = (ImageButton) findViewById(R.id.shelves_view_button);
		_menuButton = (ImageButton) findViewById(R.id.menu_button);

		_currentView = GRID_VIEW_ID;
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		SharedVariable.SCALE_DENSITY = metrics.scaledDensity;
		
		// Must run before any checkGridViewLayout call, which reads SCREEN_SIZE and DENSITY;
		// initComponent just below can reach it through initGridView.
		checkScreenSizeAndDensity();

		// Pre load ebook list
		if(Network.getIsNetworkConnected(HomeActivity.this)){
			// The cached list is shown at once only when online; offline, the grid gets no adapter
			// or listeners until the first fetch finishes.
			_ebookList = new Ebook().fetchEbookListFromCache(HomeActivity.this);
			// Shares the list object rather than copying it, so later shelf padding and clearing
			// on _tempEbookList also change _ebookList.
			_tempEbookList = _ebookList;
			initComponent();
			
			// Created here only when online; the background task creates one if this step was
			// skipped.
			_facebookConnector = new FacebookConnector(this, APP_ID, SharedVariable.FACEBOOK_PERMISSION);
		}
		
		_downloadedEbookList = _db.getAllEbook();
		Log.v("TKApp", "getAllEbook _downloadedEbookList => " + _downloadedEbookList);
		
		/*
		 *  Reopen the last web view when the app was paused there
		 */
		String controllerDataPack;
		String backURL;
		String actionClick;
		controllerHistory = getSharedPreferences("controllerHistory", MODE_PRIVATE);
		urlHistory = getSharedPreferences("urlHistory", MODE_PRIVATE);
		eventAction = getSharedPreferences("actionClick", MODE_PRIVATE);
		// Each of the three reads gives null when its key was never saved.
		controllerDataPack = controllerHistory.getString("controllerDataPack", null);
		backURL = urlHistory.getString("backUpUrl",null);
		actionClick = eventAction.getString("eventAction", null);
		
		try {
			Log.v("Test4 Log","222222222222222222 actionClick => " + actionClick);
			
			if(actionClick!= null){
				// The web view is reopened only when the last recorded action was onPause (case
				// ignored) and a controller data pack exists.
				if(actionClick.equalsIgnoreCase("onPause")){
					if (controllerDataPack != null) {
						Intent i = new Intent(this, WebViewActivity.class);
						Bundle controllerDataPackBundle = new Bundle();
						if(backURL != null){
							controllerDataPackBundle.putString("url", backURL);
						}else{
							// The pack is split on a pipe, escaped because a bare pipe is regex
							// alternation; it needs at least nine fields. For example
							// "a|b|true|no|TRUE|1.5|2|x|y" gives url a (unless backURL was saved),
							// isOnlineMode true, isHaveNav false, isHaveController true and sizes
							// 1.5 and 2.0.
							controllerDataPackBundle.putString("url", controllerDataPack.split("\\|")[0]);
						}
						controllerDataPackBundle.putString("controllerUrl", controllerDataPack.split("\\|")[1]);
						// Boolean.valueOf yields true only for "true" in any case; every other
						// text becomes false.
						controllerDataPackBundle.putBoolean("isOnlineMode", Boolean.valueOf(controllerDataPack.split("\\|")[2]));
						controllerDataPackBundle.putBoolean("isHaveNav", Boolean.valueOf(controllerDataPack.split("\\|")[3]));
						controllerDataPackBundle.putBoolean("isHaveController", Boolean.valueOf(controllerDataPack.split("\\|")[4]));
						// A pack with fewer than nine fields, or non-numeric size text, throws
						// here; the catch below swallows it, so no web view opens and onCreate
						// goes on.
						controllerDataPackBundle.putFloat("controllerSizeLandscape", Float.parseFloat(controllerDataPack.split("\\|")[5]));
						controllerDataPackBundle.putFloat("controllerSizePortrait", Float.parseFloat(controllerDataPack.split("\\|")[6]));
						controllerDataPackBundle.putString("controllerPositionLandscape", controllerDataPack.split("\\|")[7]);
						controllerDataPackBundle.putString("controllerPositionPortrait", controllerDataPack.split("\\|")[8]);
						controllerDataPackBundle.putString("controllerRotation", "");
						i.putExtras(controllerDataPackBundle);
						// The web view starts on top of this activity, which still finishes
						// onCreate and starts the fetch below.
						startActivity(i);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// isInit true makes onPostExecute set _tempEbookList and wire up every control listener.
		FetchAllDataAsyncTask asyncTask = new FetchAllDataAsyncTask(true);
		asyncTask.execute(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_adapter != null) {
			// Redraws the current items on return; skipped while no adapter has been built yet.
			_adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("TKApp", "///onConfigurationChanged: " + newConfig);

		// Column count first, then shelf padding sized to it, then the count is applied to the
		// grid.
		checkGridViewLayout();
		fillEbookToShelves();
		_ebookGridView.setNumColumns(SharedVariable.numGridViewColumns); 
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case GET_CATEGORY_REQUEST:
			// The menu click disabled this button, so it is turned back on here whether or not a
			// category came back.
			_menuButton.setEnabled(true);
			if (data != null) {
				Log.d("Logggg", "in case");
				// This refresh finishes later on the UI thread, after this method returns, so its
				// refreshTempEbookList applies the filter stored below.
				refreshData();
				Bundle bundle = data.getExtras();
				int categoryId = bundle.getInt("categoryId");
				List<Integer> categoryIdList = bundle.getIntegerArrayList("categoryIdList");
				Log.v("TKApp", "onActivityResult categoryIdList: " + categoryIdList);
				Log.v("TKApp", "onActivityResult categoryId: " + categoryId);
				// Category id 0 means all books, stored as a null filter; any other id keeps the
				// list for later refreshes.
				_categoryIdList = categoryId == 0 ? null : categoryIdList;
				if (categoryId == 0) {
					_tempEbookList = _ebookList;
				} else {
					mapTempEbookList(categoryIdList);
				}
				// Shows the filtered list now; the refresh started above rebuilds the grid again
				// when its fetch ends.
				initGridView();
			}
			break;
		}//End switch
		
		Log.d("onActivityResult Home", String.valueOf(requestCode));
		Log.d("RequestCode",String.valueOf(GET_CATEGORY_REQUEST));
		if (requestCode != GET_CATEGORY_REQUEST) {
			Log.d("Logggg", "XXX1");
			// Any other request code goes to the active Facebook session, then the list is
			// refetched.
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			Handler handler = new Handler();
			// Waits 2000 ms before refreshing; the Handler posts the Runnable on this thread's
			// looper.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshData();
				}
			}, 2000);
		}
	}
	
	/**
	 * Builds a new filtered list in the order of the given category ids, and within each category
	 * in its content id order. A book listed by two selected categories is added once for each.
	 * With ids [3, 9] where only 3 exists and lists contents [5, 2], the result is book 5 then
	 * book 2. An empty id list gives an empty list.
	 */
	private void mapTempEbookList(List<Integer> categoryIdList) {
		_tempEbookList = new ArrayList<EbookObject>();
		List<CategoryObject> resultCategoryList = new ArrayList<CategoryObject>();
		
		for (Iterator<Integer> iterator = categoryIdList.listIterator(); iterator.hasNext();) {
			int catId = iterator.next();
			CategoryObject  category = _categoryList.get(catId);
			// Ids with no category in _categoryList are dropped silently.
			if (category != null) {				
				resultCategoryList.add(category);
			}
		}
		
		for (Iterator<CategoryObject> iterator = resultCategoryList.listIterator(); iterator.hasNext();) {
			CategoryObject resultCategory = iterator.next();
			List<Integer> contentIdList = resultCategory.getContentIdList();
			for (Iterator<Integer> iterator2 = contentIdList.listIterator(); iterator2.hasNext();) {
				int contentId = iterator2.next();
				for (Iterator<EbookObject> iterator3 = _ebookList.listIterator(); iterator3.hasNext();) {
					EbookObject ebook = iterator3.next();
					int id = ebook.getId();
					if (contentId == id) {
						_tempEbookList.add(ebook);
						// Stops at the first book with this id, so each content id adds at most
						// one entry.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs from onCreate when online and again on the first fetch result; each setOnClickListener
	 * replaces the earlier listener, so repeated calls do not stack handlers.
	 */
	private void initComponent() {
		initGridView();

		_headerTitle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, AboutActivity.class);		
				startActivity(intent);
			}
		});
		
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});

		_gridViewButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A click on the mode already shown does nothing.
				if (_currentView != GRID_VIEW_ID) {
					_gridViewButton.setSelected(true);
					_shelvesViewButton.setSelected(false);
					_currentView = GRID_VIEW_ID;
					
					int paddingLeft = getResources().getDimensionPixelSize(R.dimen.grid_view_padding_left);
					int paddingRight = getResources().getDimensionPixelSize(R.dimen.grid_view_padding_right);
					_ebookGridView.setPadding(paddingLeft, 0, paddingRight, 0);
					
					// Rebuilds with the new mode, which changes the column count, the padding and
					// the adapter type.
					initGridView();
				}
			}
		});
		
		_shelvesViewButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (_currentView != SHELVES_VIEW_ID) {
					_gridViewButton.setSelected(false);
					_shelvesViewButton.setSelected(true);					
					_currentView = SHELVES_VIEW_ID;
					
					int paddingLeftRight = getResources().getDimensionPixelSize(R.dimen.shelves_view_padding_left_right);
					_ebookGridView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
					
					initGridView();
				}
			}
		});
		
		_menuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Stays disabled until onActivityResult handles GET_CATEGORY_REQUEST.
				_menuButton.setEnabled(false);
				Intent intent = new Intent(HomeActivity.this, CategoryActivity.class);
				startActivityForResult(intent, GET_CATEGORY_REQUEST);
			}
		});
	}
	
	private void initGridView() {
		
		// Recalculate columns and pad the shelves when there are books
		if (!_tempEbookList.isEmpty()) {
			checkGridViewLayout();
			fillEbookToShelves();
		}
		
		// A new adapter is built on each call; its type follows the current mode.
		if(_currentView == GRID_VIEW_ID){
			Log.v("TKApp", "1 _currentView => " + _currentView);
			_adapter = new EbookGridViewItem(this, R.layout.ebook_grid_view_item, _tempEbookList);
		}else {
			Log.v("TKApp", "2 _currentView => " + _currentView);
			_adapter = new EbookShelfItem(this, R.layout.ebook_shelf_item, _tempEbookList);
		}
		setGridViewAdapter(_adapter);
	}
	
	private void setGridViewAdapter(ArrayAdapter<EbookObject> adapter) {
		_ebookGridView.setAdapter(adapter);
		_ebookGridView.setNumColumns(SharedVariable.numGridViewColumns);
		// Callers pass _adapter itself, so this notifies the adapter just set.
		_adapter.notifyDataSetChanged();
	}
	
	private void fillEbookToShelves() {
		// Clearing first removes padding left by an earlier column count or mode; in grid mode the
		// list ends with no padding.
		clearEmptyEbook();
		if (_currentView == SHELVES_VIEW_ID) {
			setEmptyEbook(SharedVariable.numGridViewColumns);
		}
	}
	
	/**
	 * Appends empty books until the count is a multiple of numColumn; for 7 books and 3 columns, 7
	 * % 3 = 1, so 2 are added and the total is 9. numColumn must be nonzero, or the remainder
	 * throws ArithmeticException; an empty list is left as is.
	 */
	public void setEmptyEbook(int numColumn) {
		if (!_tempEbookList.isEmpty()) {
			int bookLength = _tempEbookList.size(); 
			int fraction = bookLength % numColumn;
			if (fraction != 0) {
				int length = numColumn - fraction;
				for (int i = 0; i < length; i++) {
					EbookObject ebook = new EbookObject();
					_tempEbookList.add(ebook);
				}
			}
		}
	}
	
	/**
	 * The progress bar and the refresh button swap visibility, so the button can't be seen during
	 * a fetch.
	 */
	private void setLoadingVisibility(boolean isVisible) {
		if (isVisible) {
			_progressBar.setVisibility(ProgressBar.VISIBLE);
			_refreshButton.setVisibility(ImageButton.INVISIBLE);
		} else {
			_progressBar.setVisibility(ProgressBar.INVISIBLE);
			_refreshButton.setVisibility(ImageButton.VISIBLE);
		}
	}
	
	/**
	 * Covers only refresh and the two mode toggles; the menu button is enabled by its own click
	 * and result handling.
	 */
	private void setEnableConponent(boolean bool) {
		_refreshButton.setEnabled(bool);
		_gridViewButton.setEnabled(bool);
		_shelvesViewButton.setEnabled(bool);
	}
	
	/**
	 * Removes every placeholder; after each removal the iterator restarts from the head, because
	 * the list was changed outside it. The cost grows with the number of placeholders times the
	 * list length.
	 */
	public void clearEmptyEbook() {
		if(!_tempEbookList.isEmpty()) {
			EbookObject ebook;
			for (Iterator<EbookObject> iterator = _tempEbookList.listIterator(); iterator.hasNext();) {
				ebook = iterator.next();
				boolean isEmpty = ebook.isEmpty();
				if (isEmpty) {
					_tempEbookList.remove(ebook);
					iterator = _tempEbookList.listIterator();
				}
			}
		}
	}
	
	public void refreshData() {
		Log.d("Loggggg", "refreshData");
		// A new task each time, since an AsyncTask instance can be executed only once; isInit
		// false makes onPostExecute reapply the filter.
		FetchAllDataAsyncTask asyncTask = new FetchAllDataAsyncTask(false);
		asyncTask.execute(this);
	}
	
	private void refreshTempEbookList() {
		// The current filter is applied again to the fetched list, so new books appear and removed
		// ones go, in the order the filter gives.
		if (_categoryIdList == null) {
			_tempEbookList = _ebookList;
		} else {
			mapTempEbookList(_categoryIdList);
		}
	}

	/*
	 * Set Grid View Layout depended on screen size, density and screen orientation(portrait/landscape)
	 */
	private void checkGridViewLayout(){
		// Picks one of sixteen SharedVariable column counts by screen size, orientation and view
		// mode; density matters only for normal, small or unmatched sizes. For example, a large
		// screen in landscape with shelves gives LARGE_LANDSCAPE_SHELVEVIEW_SIZE.
		int orientation = Screen.getScreenOrientation(this);
		if(SharedVariable.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				if(_currentView == GRID_VIEW_ID){ // Grid View
					SharedVariable.numGridViewColumns = SharedVariable.XLARGE_PORTRAIT_GRIDVIEW_SIZE;
				}else{ // Shelve View
					SharedVariable.numGridViewColumns = SharedVariable.XLARGE_PORTRAIT_SHELVEVIEW_SIZE;
				}
			}else{
				if(_currentView == GRID_VIEW_ID){ // Grid View
					SharedVariable.numGridViewColumns = SharedVariable.XLARGE_LANDSCAPE_GRIDVIEW_SIZE;
				}else{ // Shelve View
					SharedVariable.numGridViewColumns = SharedVariable.XLARGE_LANDSCAPE_SHELVEVIEW_SIZE;
				}
			}
		}else if(SharedVariable.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				if(_currentView == GRID_VIEW_ID){ // Grid View
					SharedVariable.numGridViewColumns = SharedVariable.LARGE_PORTRAIT_GRIDVIEW_SIZE;
				}else{ // Shelve View
					SharedVariable.numGridViewColumns = SharedVariable.LARGE_PORTRAIT_SHELVEVIEW_SIZE;
				}
			}else{
				if(_currentView == GRID_VIEW_ID){ // Grid View
					SharedVariable.numGridViewColumns = SharedVariable.LARGE_LANDSCAPE_GRIDVIEW_SIZE;
				}else{ // Shelve View
					SharedVariable.numGridViewColumns = SharedVariable.LARGE_LANDSCAPE_SHELVEVIEW_SIZE;
				}
			}
		}else{ // Normal and small screens
			if(SharedVariable.DENSITY == DisplayMetrics.DENSITY_XHIGH){
				if (orientation == Configuration.ORIENTATION_PORTRAIT){
					if(_currentView == GRID_VIEW_ID){ // Grid View
						SharedVariable.numGridViewColumns = SharedVariable.XHIGH_PORTRAIT_GRIDVIEW_SIZE;
					}else{ // Shelve View
						SharedVariable.numGridViewColumns = SharedVariable.XHIGH_PORTRAIT_SHELVEVIEW_SIZE;
					}
				}else{
					if(_currentView == GRID_VIEW_ID){ // Grid View
						SharedVariable.numGridViewColumns = SharedVariable.XHIGH_LANDSCAPE_GRIDVIEW_SIZE;
					}else{ // Shelve View
						SharedVariable.numGridViewColumns = SharedVariable.XHIGH_LANDSCAPE_SHELVEVIEW_SIZE;
					}
				}
			}else{ // Other densities
				if (orientation == Configuration.ORIENTATION_PORTRAIT){
					if(_currentView == GRID_VIEW_ID){ // Grid View
						SharedVariable.numGridViewColumns = SharedVariable.PORTRAIT_GRIDVIEW_SIZE;
					}else{ // Shelve View
						SharedVariable.numGridViewColumns = SharedVariable.PORTRAIT_SHELVEVIEW_SIZE;
					}
				}else{
					if(_currentView == GRID_VIEW_ID){ // Grid View
						SharedVariable.numGridViewColumns = SharedVariable.LANDSCAPE_GRIDVIEW_SIZE;
					}else{ // Shelve View
						SharedVariable.numGridViewColumns = SharedVariable.LANDSCAPE_SHELVEVIEW_SIZE;
					}
				}
			}
		}
	}
	
	/**
	 * Check screen size and density
	 */
	private void checkScreenSizeAndDensity(){
		// Set Screen size
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			SharedVariable.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_XLARGE;	// XLarge Screen
		}
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			SharedVariable.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_LARGE;	// Large Screen
        }
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			SharedVariable.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_NORMAL; // Normal Screen
        }
		else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
			SharedVariable.SCREEN_SIZE = Configuration.SCREENLAYOUT_SIZE_SMALL; // Small Screen
        }
		
		// Set Density
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int density=dm.densityDpi;
        // Densities other than these four leave DENSITY at whatever value it already holds, so
        // checkGridViewLayout takes its other-densities branch unless DENSITY is already
        // DENSITY_XHIGH.
        switch (density){
        case DisplayMetrics.DENSITY_HIGH: 
        	SharedVariable.DENSITY = DisplayMetrics.DENSITY_HIGH;
        	break;
        case DisplayMetrics.DENSITY_MEDIUM:
        	SharedVariable.DENSITY = DisplayMetrics.DENSITY_MEDIUM;
        	break;
        case DisplayMetrics.DENSITY_LOW:                 
        	SharedVariable.DENSITY = DisplayMetrics.DENSITY_LOW;
        	break;
        case DisplayMetrics.DENSITY_XHIGH:
        	SharedVariable.DENSITY = DisplayMetrics.DENSITY_XHIGH;
        	break;
        }
	}
	
	/*
	 * AsyncTask for fetching the ebook list, online or from cache
	 */
	private class FetchAllDataAsyncTask extends AsyncTask<Context, Integer, String> {

		/**
		 * True only for the task started in onCreate; refreshes pass false.
		 */
		private boolean isInit;

		public FetchAllDataAsyncTask(boolean isInit) {
			this.isInit = isInit;
		}
		
		@Override
		protected String doInBackground(Context... params) {
			
			// Connectivity is checked again here, so a fetch that runs while offline reads the
			// cache even if onCreate was online.
			boolean isNetworkConnected = Network
					.getIsNetworkConnected(HomeActivity.this);
			
			if (isNetworkConnected) {
				
				if (_facebookConnector == null) {
					_facebookConnector = new FacebookConnector(
							HomeActivity.this, APP_ID,
							SharedVariable.FACEBOOK_PERMISSION);
				}
				
				// Stores the Facebook id in preferences before it is read back below; the given
				// default is used when the key is absent.
				_facebookConnector.setFacebookIdToSharedPreferences();

				String facebookId = _sharedPreference.getString("facebook_id",
						"");
				
				Log.d("Loggggg", "FetchAllDataAsyncTask");
				Log.v("TKApp", "facebookId: " + facebookId);
				
				// Replaces _ebookList from the background thread; _tempEbookList and the adapter
				// are changed only later, in onPostExecute on the UI thread.
				_ebookList = new Ebook().fetchEbookList(HomeActivity.this,
						facebookId);

			} else {
				_ebookList = new Ebook().fetchEbookListFromCache(HomeActivity.this);
			}
			
			// The result string is only logged in onPostExecute.
			return "complete";
		}

		@Override
		protected void onPreExecute() {
			Log.v("TKApp", "FetchAllDataAsyncTask onPreExecute()");
			// Runs on the UI thread before doInBackground: hides the info panel, shows the spinner
			// and locks the controls.
			_informationLayout.setVisibility(View.GONE);
			setLoadingVisibility(true);
			setEnableConponent(false);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.v("TKApp", "FetchAllDataAsyncTask onProgressUpdate(): "+ values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v("TKApp", "FetchAllDataAsyncTask onCancelled()");
		}

		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			Log.v("TKApp", "FetchAllDataAsyncTask onPostExecute(): " + result);

			// The first load points the display at the full list and wires the controls; later
			// loads reapply the stored filter and rebuild the grid.
			if (isInit) {
				_tempEbookList = _ebookList;
				Log.v("TKApp", "getAllEbook _tempEbookList --> " + _tempEbookList);
				initComponent();
			} else {
				refreshTempEbookList();
				initGridView();
			}

			// The info panel is shown only when nothing is left to display; padding is added only
			// to a non-empty list, so it can't hide an empty result.
			if (!_tempEbookList.isEmpty()) {
				_informationLayout.setVisibility(View.GONE);
			} else {
				_informationLayout.setVisibility(View.VISIBLE);
			}
			setLoadingVisibility(false);
			// Unlocks the controls that onPreExecute disabled.
			setEnableConponent(true);
		}
	}
	
}
