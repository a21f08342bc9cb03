/*
 * Hosts a book page in a WebView. It can pair that page with a second "controller" WebView docked
 * to one screen edge, and it bridges both pages to native sound, volume, popup images, a loading
 * overlay and orientation events. onCreate copies the launch extras into fields, records them in
 * shared preferences, builds the views and calls initWebView. initWebView sets up each web view
 * through configWebView and sizes the pair with getLayoutParam. Page scripts call the inner
 * JavaScriptInterface, registered as "jscall"; it posts its work to the UI thread and answers by
 * evaluating javascript: URLs, with string arguments passed through escapeJsString. flagCounter
 * links the back and exit paths to onPause, and a Timer armed per main-page load raises the retry
 * dialog after TIME_OUT.
 */
package com.selvelin.tkbook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.selvelin.tkbook.component.WebViewAdapter;
import com.selvelin.tkbook.component.WebViewControllerAdapter;
import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.FontFace;
import com.selvelin.tkbook.util.Network;
import com.selvelin.tkbook.util.Screen;
import com.selvelin.tkbook.util.image.BitmapFixed;
import com.selvelin.tkbook.util.image.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import th.or.evtetix.tkapp.R;

/**
 * Its fields are shared by the lifecycle callbacks, the inner JavaScriptInterface, the chrome and
 * page clients and the timeout task. The callbacks that run off the UI thread reach the views only
 * through runOnUiThread.
 */
public class WebViewActivity extends Activity {
	/**
	 * urlHistory keeps "backUpUrl", written in onPause and read in onResume. eventAction (file
	 * "actionClick") keeps "eventAction" set to "onBack" or "onPause". controllerHistory keeps the
	 * pipe-joined launch extras under "controllerDataPack".
	 */
	SharedPreferences urlHistory;
	SharedPreferences eventAction;
	SharedPreferences controllerHistory;
	public static final int WEB_WIDGET_ACTIITY = 2001;
	/**
	 * The three playerSoundEffect channels are driven by playSoundEffect(path, type). CH1 and CH2
	 * get a new player on each request and release the previous one; LOOP is also kept so that
	 * "ON" and "OFF" can restart or pause it.
	 */
	MediaPlayer mediaPlayer, playerSoundEffectCH1, playerSoundEffectCH2, playerSoundEffectLOOP;

	private WebView _webView;
	private RelativeLayout _webViewLayout;
	private WebView _webViewController;
	private FrameLayout _customViewLayout;
	private RelativeLayout _popupLayout;
	private LinearLayout _loadingLayout;
	private AlertDialog.Builder _alertDialog;
	private ImageView _popupImageView;
	private ImageLoader _imageLoader;
	private AudioManager _audio;

	private View _customView;
	private WebChromeClient.CustomViewCallback _customViewCallback;
	private MediaPlayer _mediaPlayer;
	private WebChromeClientAdapter _webChromeClient;

	/**
	 * _url is the main page and _controllerUrl the controller page; _rootUrl is _url's directory
	 * prefix, against which every media and image path sent by a page is resolved.
	 */
	private String _url;
	private String _controllerUrl;
	private String backUpUrl;
	private String _controllerDataPack;
	private String _rootUrl;
	/**
	 * Placeholders only: onCreate replaces both with the music stream's real maximum and half of
	 * it.
	 */
	private int _defaultMediaVolume = 7;
	private int _maxMediaVolume = 15;
	private boolean mHasSoundPlaying = false;
	private boolean _isOnlineMode = true;
	private boolean _isHaveNav = false;
	private boolean _isHaveController = false;
	/**
	 * Sizes are used as pixel lengths of the controller strip across the docked edge. Positions
	 * are "TOP", "RIGHT", "LEFT" or "BOTTOM"; any other value makes the controller fill the
	 * parent. Rotation "L" or "P" locks the orientation; anything else follows the sensor.
	 */
	private float _controllerSizeLandscape = 0f;
	private float _controllerSizePortrait = 0f;
	private String _controllerPositionLandscape = "none";
	private String _controllerPositionPortrait = "none";
	private String _controllerRotation = "none";
	/**
	 * Path of the current background track, or empty when none is playing; playSoundBG compares
	 * against it to ignore a repeat request for the same track.
	 */
	private String _soundBGPath = "";
	/**
	 * Level saved by muteSound so that unMuteSound can restore it; unMuteSound treats a value of
	 * zero or less as "unknown" and uses _defaultMediaVolume instead.
	 */
	private int _lastMediaVolume = 0;
	private boolean isFirstTimeLoad = true;

	/**
	 * False from onPageStarted of the main page until its onPageFinished; LoadURLTimeoutTask reads
	 * it to decide whether the load has stalled.
	 */
	private Boolean _loadingFinished = true;
	private Boolean _redirect = false;
	private Bundle outState2 = null;
	/**
	 * At most one pending load timer: onPageStarted cancels any old one before creating the next,
	 * and onPageFinished or the timeout task cancels it and sets the field to null.
	 */
	private Timer _timer;

	public static final int FADE_IN_TIME = 300;
	public static final int FADE_OUT_TIME = 200;

	/**
	 * Load timeout in milliseconds (30 seconds), given to Timer.schedule.
	 */
	public static final int TIME_OUT = 30 * 1000;
	private int count = 0;
	/**
	 * Set to true by onBackPressed and by jscall.exitPage before the activity leaves. onPause
	 * checks it, so only those two paths avoid the process kill there.
	 */
	boolean flagCounter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		// The layout must declare web_view as a WebViewAdapter, or this cast throws
		// ClassCastException.
		_webView = (WebViewAdapter) findViewById(R.id.web_view);

		Log.v("TKApp", "WEBVIEW" + " : " + "onBackPress ==>  " + savedInstanceState);
		controllerHistory = getSharedPreferences("controllerHistory", MODE_PRIVATE);

		// The launching intent must carry extras with a non-null "url": _rootUrl is cut from it
		// below, and a missing bundle or URL throws here.
		Bundle extras = getIntent().getExtras();

		_url = extras.getString("url");
		_controllerUrl = extras.getString("controllerUrl");
		_isOnlineMode = extras.getBoolean("isOnlineMode");
		_isHaveNav = extras.getBoolean("isHaveNav");
		_isHaveController = extras.getBoolean("isHaveController");
		_controllerSizeLandscape = extras.getFloat("controllerSizeLandscape");
		_controllerSizePortrait = extras.getFloat("controllerSizePortrait");
		_controllerPositionLandscape = extras.getString("controllerPositionLandscape");
		_controllerPositionPortrait = extras.getString("controllerPositionPortrait");
		// Unlike the other strings, rotation keeps "none" when the extra is absent, so the equals
		// checks further down never receive null.
		_controllerRotation = extras.getString("controllerRotation", _controllerRotation);

		controllerHistory = getSharedPreferences("controllerHistory", MODE_PRIVATE);
		// The pack is ten values in a fixed order (url, controllerUrl, online, nav, controller,
		// size landscape, size portrait, position landscape, position portrait, rotation), each
		// followed by "|". An example is
		// "p/index.html|c.html|true|false|true|120.0|80.0|BOTTOM|BOTTOM|L|". Absent strings appear
		// as "null", so a reader must split by position.
		SharedPreferences.Editor editor = controllerHistory.edit();
		// ----------------------------------------------------------------------
		String controllerDataPack = extras.getString("url") + "|" + extras.getString("controllerUrl") + "|"
		+ (extras.getBoolean("isOnlineMode")) + "|" + extras.getBoolean("isHaveNav") + "|"
		+ extras.getBoolean("isHaveController") + "|" + extras.getFloat("controllerSizeLandscape") + "|"
		+ extras.getFloat("controllerSizePortrait") + "|" + extras.getString("controllerPositionLandscape")
		+ "|" + extras.getString("controllerPositionPortrait") + "|" + extras.getString("controllerRotation") + "|";
		Log.v("Test4 Log", "222222222222222222" + " " + "controllerDataPack" + controllerDataPack);

		editor.putString("controllerDataPack", controllerDataPack);
		editor.commit();
		// ----------------------------------------------------------------------

		_rootUrl = _url.substring(0, _url.lastIndexOf("/") + 1);
		_audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		_maxMediaVolume = _audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The division is integer division before rounding, so a maximum of 15 gives a default of
		// 7, not 8.
		_defaultMediaVolume = Math.round(_maxMediaVolume / 2);

		Log.v("TKApp", "WEBVIEW" + " : " + "onBackPress ==> _rootUrl => " + _rootUrl + "_audio => " + _audio);

		_imageLoader = new ImageLoader(this);

		_webViewLayout = (RelativeLayout) findViewById(R.id.web_view_layout);
		_customViewLayout = (FrameLayout) findViewById(R.id.custom_view_layout);
		_popupLayout = (RelativeLayout) findViewById(R.id.popup_layout);
		_popupImageView = (ImageView) findViewById(R.id.popup_image_view);
		_loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);

		/* Use a large loading indicator on xlarge screens */
		if (SharedVariable.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// On extra-large screens the small spinner is swapped for a large one with the same
			// background and padding; the layout's own small bar is removed so only one remains.
			ProgressBar smallProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
			ProgressBar bigProgressbar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			bigProgressbar.setLayoutParams(params);
			bigProgressbar.setBackgroundResource(R.drawable.popup_progress_dialog_bg);
			int padding = (int) getResources().getDimension(R.dimen.loading_layout_padding);
			bigProgressbar.setPadding(padding, padding, padding, padding);
			_loadingLayout.removeView(smallProgressBar);
			_loadingLayout.addView(bigProgressbar);
		}

		// The navigation bar is removed from layout entirely (GONE), so the web view can take its
		// space.
		if (!_isHaveNav) {
			RelativeLayout nav_layout = (RelativeLayout) findViewById(R.id.nav_layout);
			nav_layout.setVisibility(View.GONE);
		}

		// This single builder backs the load-timeout dialog. "Retry" reloads _url, which starts a
		// new timer through onPageStarted; "Cancel" finishes the activity.
		_alertDialog = new AlertDialog.Builder(this);
		_alertDialog.setTitle("Failed to load");
		_alertDialog.setMessage("Sorry, but we had a problem to loading this screen. Please try again.");

		_alertDialog.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						_webView.loadUrl(_url);
					}
				});

		_alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						WebViewActivity.this.finish();
					}
				});

		// Must run after the layout views above are fetched and the extras read, since it sizes
		// _popupLayout and _loadingLayout and loads _url and _controllerUrl.
		initWebView();

		// Set Font Family
		Typeface mFont = Typeface.createFromAsset(getAssets(),"fonts/ThonburiBold.ttf");
		// Walks from the root view after initWebView, so the controller web view, when present, is
		// already part of the tree that is passed.
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		FontFace.setFontFace(mContainer, mFont);

		// Attached here for the first popup. The popup's fade-out removes the listener again, and
		// showPopupImage re-attaches it each time it opens the layout.
		setPopupImageOnClickListener(_popupLayout);

		// ================> CHOOSE Mode ORIENTATION <============================
		Log.v("TKApp", "controllerRotation ::: " + _controllerRotation);
		// Orientation is locked before any configuration change can reach onConfigurationChanged;
		// "none" or any other value leaves rotation to the sensor.
		if (_controllerRotation.equals("L")) {
			Log.v("TKApp", "DO CONTROL1 :: " + _controllerRotation);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (_controllerRotation.equals("P")) {
			Log.v("TKApp", "DO CONTROL2 :: " + _controllerRotation);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			Log.v("TKApp", "DO CONTROL3 :: " + _controllerRotation);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		_webView.saveState(savedInstanceState);

	}

	/**
	 * Always saves the current main-page URL first. When neither back nor exit set flagCounter, it
	 * records "onPause" and kills the app's own process, so the log line and super.onPause below
	 * run only on those two paths.
	 */
	protected void onPause() {
		Log.v("TKApp", "222222222222222222" + " ==> " + "Pause");
		urlHistory = getSharedPreferences("urlHistory", MODE_PRIVATE);
		eventAction = getSharedPreferences("actionClick", MODE_PRIVATE);

		try {
			backUpUrl = _webView.getUrl();
			SharedPreferences.Editor editor = urlHistory.edit();
			editor.putString("backUpUrl", backUpUrl);
			editor.commit();

			if (!flagCounter) {

				SharedPreferences.Editor editor2 = eventAction.edit();
				editor2.putString("eventAction", "onPause");
				editor2.commit();

				// ------------------------------------------------------------------
				// Leaving without back/exit: kill the whole process
				// ------------------------------------------------------------------
				int pid = android.os.Process.myPid(); // get Process ID
				android.os.Process.killProcess(pid); // system kills processes with given IDs
				// ------------------------------------------------------------------
			}
			Log.v("Test4 Log", "222222222222222222" + " " + "actionClick => onPause");
		} catch (Exception e) {
			Log.v("TKApp", "WEBVIEW" + " : " + "Error " + e);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ---------------------------------
		Log.v("TKApp", "222222222222222222" + " ==> " + "Resume");
		urlHistory = getSharedPreferences("urlHistory", MODE_PRIVATE);

		try {

			backUpUrl = urlHistory.getString("backUpUrl", null);
			// Reloads the saved URL only when the web view already shows that URL (ignoring case)
			// or is blank. A null current URL throws inside this test and ends in the catch block
			// below.
			if (backUpUrl != null && (backUpUrl.equalsIgnoreCase(_webView.getUrl()) || _webView.getUrl().equalsIgnoreCase("about:blank"))) {
				_webView.loadUrl(backUpUrl);
			}

		} catch (Exception e) {
			Log.v("TKApp", "WEBVIEW" + " : " + "222222222222222222" + " Error " + e);

		}

		Log.v("TKApp", "222222222222222222" + " " + "backUpUrl ==> " + backUpUrl);
		Log.v("TKApp", "222222222222222222" + " " + "_webView ==> " + _webView.getUrl());
		// ---------------------------------

	}

	@Override
	public void onBackPressed() {
		Log.v("TKApp", "WEBVIEW" + " : " + "222222222222222222" + " " + "onBackPressed");

		eventAction = getSharedPreferences("actionClick", MODE_PRIVATE);

		// Read before any change, so a back press first closes full-screen video and keeps the
		// activity open.
		boolean inCustomView = inCustomView();

		// Set before the activity can pause, so the following onPause takes its normal path rather
		// than the process kill.
		flagCounter = true;

		SharedPreferences.Editor editor = eventAction.edit();
		editor.putString("eventAction", "onBack");
		editor.commit();

		if (inCustomView && _webChromeClient != null) {
			_webChromeClient.onHideCustomView();
		} else {
			// Leaving the activity stops and releases the background player and all three effect
			// channels; the fields keep their references.
			releaseMediaPlayer(_mediaPlayer);
			releaseMediaPlayer(playerSoundEffectCH1);
			releaseMediaPlayer(playerSoundEffectCH2);
			releaseMediaPlayer(playerSoundEffectLOOP);
			super.onBackPressed();
		}
	}

	// Only logs the requested mode
	public void _setOrientation(String orientation) {
		Log.v("TKApp", "_setOrientation ::: " + orientation);
	}

	@Override
	public void onStop() {
		// Closing a full-screen custom view on stop makes its callback run and the web views
		// visible again before the activity is hidden.
		boolean inCustomView = inCustomView();
		if (inCustomView && _webChromeClient != null) {
			_webChromeClient.onHideCustomView();
		}

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Mirrors the launch extras under the same keys as the intent; controllerRotation is not
		// among them.
		outState.putString("url", _url);
		outState.putString("controllerUrl", _controllerUrl);
		outState.putBoolean("isOnlineMode", _isOnlineMode);
		outState.putBoolean("isHaveNav", _isHaveNav);
		outState.putBoolean("isHaveController", _isHaveController);
		outState.putFloat("controllerSizeLandscape", _controllerSizeLandscape);
		outState.putFloat("controllerSizePortrait", _controllerSizePortrait);
		outState.putString("controllerPositionLandscape", _controllerPositionLandscape);
		outState.putString("controllerPositionPortrait", _controllerPositionPortrait);

		super.onSaveInstanceState(outState);
		// The web view's history is added after the base state so that both land in the same
		// bundle and are restored together in onRestoreInstanceState.
		_webView.saveState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v("TKApp", "WEBVIEW" + " : " + "onBackPress " + hasFocus + "  ====> " + _webView + " ==> " + backUpUrl);
	}

	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		_webView.restoreState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys step the music stream with the system slider shown and then send the new
		// level to both pages as a fraction. For example, level 9 of 15 sends {"volume":"0.6"}.
		// Every key, including those passed to super, is reported as handled.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				_audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				Log.v("TKApp", "onKeyUp mediaVolume: " + getMediaVolume());
				this.onSoundChange("{\"volume\":\"" + getMediaVolume() + "\"}");
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				_audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				Log.v("TKApp", "onKeyDown mediaVolume: " + getMediaVolume());
				this.onSoundChange("{\"volume\":\"" + getMediaVolume() + "\"}");
				break;

			default:
				super.onKeyDown(keyCode, event);
				break;
		}
		return true;

	}

	/**
	 * Stops a playing player before releasing it. Calling it on a player that was already released
	 * makes isPlaying throw IllegalStateException, which is only printed. Callers that reuse a
	 * field must assign a new player or null afterwards.
	 */
	private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) mediaPlayer.stop();
				mediaPlayer.release();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A tap tells the main page, and the controller if there is one, that full screen has ended,
	 * then fades the popup out over FADE_OUT_TIME ms. Only at the end of the fade is the view
	 * hidden, its listener dropped (one close per popup) and the image released.
	 */
	private void setPopupImageOnClickListener(final View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_webView.loadUrl("javascript:onExitFullscreen()");
				if (_isHaveController) {
					_webViewController.loadUrl("javascript:onExitFullscreen()");
				}

				Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(FADE_OUT_TIME);

				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						view.setVisibility(View.GONE);
						view.setOnClickListener(null);
						_popupImageView.setImageDrawable(null);
					}
				});
				view.startAnimation(fadeOut);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("TKApp", "///" + "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);

		// Notify the page of the new orientation
		sendDataOnOrientationChange(_webView);

		// ====================================================================================
		if (_isHaveController) {
			// The same LayoutParams object is given to the web view, popup and loading overlay, so
			// all three keep the same margins around the controller.
			List<RelativeLayout.LayoutParams> layoutParamList = getLayoutParam();
			LayoutParams controllerLp = layoutParamList.get(0);
			_webViewController.setLayoutParams(controllerLp);
			LayoutParams webViewLp = layoutParamList.get(1);
			_webView.setLayoutParams(webViewLp);
			_popupLayout.setLayoutParams(webViewLp);
			_loadingLayout.setLayoutParams(webViewLp);

			// Notify the controller of the new orientation
			sendDataOnOrientationChange(_webViewController);

		}

	}

	/**
	 * Returns a list of two entries: index 0 places the controller and index 1 places the main
	 * views. For portrait "BOTTOM" with size 120.4, the controller is MATCH_PARENT wide, 121 px
	 * high and aligned to the bottom, and the main views get a 121 px bottom margin. An unknown
	 * position leaves the controller filling the parent with zero margins.
	 */
	private ArrayList<RelativeLayout.LayoutParams> getLayoutParam() {
		ArrayList<RelativeLayout.LayoutParams> result = new ArrayList<RelativeLayout.LayoutParams>();

		int margin_top = 0;
		int margin_right = 0;
		int margin_bottom = 0;
		int margin_left = 0;

		int controller_width = LayoutParams.MATCH_PARENT;
		int controller_height = LayoutParams.MATCH_PARENT;
		int controller_addRules = RelativeLayout.ALIGN_PARENT_BOTTOM;

		float controllerSize = 0f;
		String controllerPosition = "none";
		// Any orientation other than portrait uses the landscape size and position.
		int screenOrientation = Screen.getScreenOrientation(this);
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			controllerPosition = _controllerPositionPortrait;
			controllerSize = _controllerSizePortrait;
		} else {
			controllerPosition = _controllerPositionLandscape;
			controllerSize = _controllerSizeLandscape;
		}

		Log.v("TKApp", "controllerPosition: " + controllerPosition + " ,controllerSize: " + controllerSize);

		if (controllerPosition.equals("TOP")) {
			controller_addRules = RelativeLayout.ALIGN_PARENT_TOP;
			// The size is rounded up, so a fractional pixel size never leaves a gap between the
			// controller and the main view's margin.
			controller_height = (int) FloatMath.ceil(controllerSize);
			margin_top = controller_height;

		} else if (controllerPosition.equals("RIGHT")) {
			controller_addRules = RelativeLayout.ALIGN_PARENT_RIGHT;
			controller_width = (int) FloatMath.ceil(controllerSize);
			margin_right = controller_width;

		} else if (controllerPosition.equals("LEFT")) {
			controller_addRules = RelativeLayout.ALIGN_PARENT_LEFT;
			controller_width = (int) FloatMath.ceil(controllerSize);
			margin_left = controller_width;

		} else if (controllerPosition.equals("BOTTOM")) {
			controller_addRules = RelativeLayout.ALIGN_PARENT_BOTTOM;
			controller_height = (int) FloatMath.ceil(controllerSize);
			margin_bottom = controller_height;
		}

		Log.v("TKApp", "_isHaveController: " + _isHaveController + " ,width: " + controller_width + " ,height: "
				+ controller_height + " ,rule: " + controller_addRules + " ,screenOrientation: " + screenOrientation);

		// Controller
		LayoutParams controllerLp = new RelativeLayout.LayoutParams(controller_width, controller_height);
		controllerLp.addRule(controller_addRules);
		result.add(controllerLp);

		// WebView
		LayoutParams webViewLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		webViewLp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
		result.add(webViewLp);
		return result;
	}

	@SuppressWarnings("deprecation")
	private void initWebView() {
		// The main view is configured before any load so that its JavaScript bridge and clients
		// are in place for the first page.
		configWebView(_webView, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		_webView.setLongClickable(false);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		_webView.setBackgroundResource(R.drawable.web_view_bg_bitmap);
		BitmapFixed.fixBackgroundRepeat(_webView);

		boolean isNetworkConnected = Network.getIsNetworkConnected(this);
		// In online mode without a connection, nothing is loaded; the dialog's OK button makes the
		// load attempt. Offline-mode books load straight away.
		if (!isNetworkConnected && _isOnlineMode) {
			alertNoInternetConnectionDialog();
		} else {

			Log.v("TKApp", "loadUrl Page: " + _url);
			_webView.loadUrl(_url);
		}

		if (_isHaveController) {
			// The controller view exists only when requested. Every later use of
			// _webViewController is guarded by _isHaveController for that reason.
			_webViewController = new WebViewControllerAdapter(this);
			_webViewController.setLongClickable(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				_webViewController.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}

			// The main view, popup and loading overlay share entry 1 so that none of them sits
			// beneath the controller strip.
			List<RelativeLayout.LayoutParams> layoutParamList = getLayoutParam();
			LayoutParams controllerLp = layoutParamList.get(0);
			_webViewController.setLayoutParams(controllerLp);

			LayoutParams webViewLp = layoutParamList.get(1);
			_webView.setLayoutParams(webViewLp);
			_popupLayout.setLayoutParams(webViewLp);
			_loadingLayout.setLayoutParams(webViewLp);

			_webViewController.loadUrl(_controllerUrl);
			_webViewLayout.addView(_webViewController, controllerLp);

			configWebView(_webViewController, true);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void configWebView(final WebView webView, boolean isController) {
		// Each call creates a new WebChromeClientAdapter and replaces _webChromeClient. Its
		// custom-view handlers work only on activity fields, so whichever instance the field holds
		// can hide the current custom view.
		WebSettings webviewSettings = webView.getSettings();

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setInitialScale(1);
		_webChromeClient = new WebChromeClientAdapter();
		webView.setWebChromeClient(_webChromeClient);

		webView.setWebViewClient(new WebViewClientAdapter(isController));

		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setAppCacheEnabled(false);

		// Every load goes to the source, so the pages always reflect the current files.
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webviewSettings.setLoadWithOverviewMode(true);
		webviewSettings.setUseWideViewPort(true);

		webviewSettings.setLightTouchEnabled(true);
		webviewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webviewSettings.setDomStorageEnabled(true);

		// Both web views share the name "jscall". Each gets its own JavaScriptInterface bound to
		// that view, so getOrientationFromDevice answers the page that asked.
		webView.addJavascriptInterface(new JavaScriptInterface(this, webView), "jscall");

		// The controller page has zoom turned off. The main page supports pinch zoom, with the
		// on-screen zoom buttons hidden on API levels where that setting exists.
		if (isController) {
			webviewSettings.setSupportZoom(false);
			webviewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		} else {
			webviewSettings.setBuiltInZoomControls(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				webviewSettings.setDisplayZoomControls(false);
			}
		}
	}

	/**
	 * WebView calls these methods on a background thread, not the UI thread. That is why nearly
	 * every method hands its view and media work to runOnUiThread.
	 */
	class JavaScriptInterface {
		private Context context;
		private WebView webView;
		JavaScriptInterface(Context context, WebView webView) {
			this.context = context;
			this.webView = webView;
		}

		public void timeout() {
			alertTimeoutDialog();
		}

		public void exitPage() {
			// Follows the same steps as onBackPressed, minus the custom-view check. flagCounter is
			// set and "onBack" is stored before finish, so the coming onPause does not kill the
			// process.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					flagCounter = true;
					eventAction = getSharedPreferences("actionClick", MODE_PRIVATE);
					SharedPreferences.Editor editor = eventAction.edit();
					editor.putString("eventAction", "onBack");
					editor.commit();

					releaseMediaPlayer(_mediaPlayer);
					releaseMediaPlayer(playerSoundEffectCH1);
					releaseMediaPlayer(playerSoundEffectCH2);
					releaseMediaPlayer(playerSoundEffectLOOP);

					WebViewActivity.this.finish();
				}
			});
		}

		/**
		 * Shows an image from _rootUrl + path over the main view. "AspectFill" and "ScaleFill"
		 * both stretch with FIT_XY, differing only in adjustViewBounds; any other mode fits the
		 * image centred without distortion. The image then fades in over FADE_IN_TIME ms.
		 */
		public void showPopupImage(final String path, final String mode) {
			Log.v("TKApp", "showPopupImage: " + _rootUrl+path);
			runOnUiThread(new Runnable(){
				public void run() {
					int width = LayoutParams.MATCH_PARENT;
					int height = LayoutParams.MATCH_PARENT;
					int rule = RelativeLayout.CENTER_IN_PARENT;

					if (mode.equals("AspectFill")) {
						_popupImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						_popupImageView.setAdjustViewBounds(true);
					} else if (mode.equals("ScaleFill")) {
						_popupImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						_popupImageView.setAdjustViewBounds(false);
					} else { // Unscaled
						_popupImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						_popupImageView.setAdjustViewBounds(true);
					}
					LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
					lp.addRule(rule);
					_popupImageView.setLayoutParams(lp);
					_imageLoader.displayImage(_rootUrl+path, _popupImageView, _isOnlineMode);

					_popupLayout.setVisibility(View.VISIBLE);
					// Re-attached because the previous popup's fade-out removed the listener.
					setPopupImageOnClickListener(_popupLayout);

					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setInterpolator(new AccelerateInterpolator());
					fadeIn.setDuration(FADE_IN_TIME);
					_popupLayout.startAnimation(fadeIn);
				}
			});
		}

		/**
		 * Plays a one-shot effect on a new player that no field holds. STOP_ALL_EFFECT and the
		 * back path cannot stop it; it releases itself on completion or on any setup failure.
		 */
		public void playSoundEffect(final String path) {
			runOnUiThread(new Runnable(){
				public void run() {
					final String soundEffectPath = _rootUrl+path;
					Log.v("TKApp", "playSoundEffect: " + soundEffectPath);
	
					MediaPlayer mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(soundEffectPath);
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								releaseMediaPlayer(mp);
							}
						});
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						releaseMediaPlayer(mediaPlayer);
					} catch (SecurityException e) {
						e.printStackTrace();
						releaseMediaPlayer(mediaPlayer);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						releaseMediaPlayer(mediaPlayer);
					} catch (IOException e) {
						e.printStackTrace();
						releaseMediaPlayer(mediaPlayer);
					}
	
				}
			});
		}

		/**
		 * Dispatches on type. STOP_ALL_EFFECT releases and clears all three channels. "ON"
		 * restarts the loop player from the start, and "OFF" pauses it. "LOOP" starts a new
		 * looping player in that slot, and "LOOP_PLAY" plays once in the same slot and clears it
		 * when done. "CH1" and "CH2" each replace their channel's player. Any other type does
		 * nothing.
		 */
		public void playSoundEffect(final String path, final String type) {
			Log.v("TKApp", "1" + "playSoundEffectWithType: " + type);
			runOnUiThread(new Runnable(){
				public void run() {
				final String soundEffectPath = _rootUrl+path;
				Log.v("TKApp", "playSoundEffect: " + soundEffectPath);

				Log.v("TKApp", "2" +"playSoundEffectWithType: " + type);
				if(type.equals("STOP_ALL_EFFECT")) {
					releaseMediaPlayer(playerSoundEffectCH1);
					playerSoundEffectCH1 = null;
					releaseMediaPlayer(playerSoundEffectCH2);
					playerSoundEffectCH2 = null;
					releaseMediaPlayer(playerSoundEffectLOOP);
					playerSoundEffectLOOP = null;
				} else if(type.equals("ON") || type.equals("OFF") || type.equals("LOOP") || type.equals("LOOP_PLAY")) {
					if(type.equals("ON")) {
						// "ON" with no loop player in the slot does nothing; a "LOOP" or
						// "LOOP_PLAY" call must first create it.
						if(playerSoundEffectLOOP != null) {
							playerSoundEffectLOOP.seekTo(0);
							playerSoundEffectLOOP.start();
						}
					} else if(type.equals("OFF")) {
						if(playerSoundEffectLOOP != null) playerSoundEffectLOOP.pause();
					} else if(type.equals("LOOP")) {
						try {
							if(playerSoundEffectLOOP == null) 
							{
								playerSoundEffectLOOP = new MediaPlayer();
								playerSoundEffectLOOP.setLooping(true);
							}
							else { releaseMediaPlayer(playerSoundEffectLOOP); playerSoundEffectLOOP = new MediaPlayer(); playerSoundEffectLOOP.setLooping(true);}
							playerSoundEffectLOOP.setDataSource(soundEffectPath);
							playerSoundEffectLOOP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									releaseMediaPlayer(mp);
								}
							});
							playerSoundEffectLOOP.prepare();
							playerSoundEffectLOOP.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if(type.equals("LOOP_PLAY")) {
						try {
							if(playerSoundEffectLOOP == null) playerSoundEffectLOOP = new MediaPlayer();
							else { releaseMediaPlayer(playerSoundEffectLOOP); playerSoundEffectLOOP = new MediaPlayer(); }
							playerSoundEffectLOOP.setDataSource(soundEffectPath);
							playerSoundEffectLOOP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									releaseMediaPlayer(mp);
									// Clearing the slot after a one-shot play means a later "ON"
									// or "OFF" finds nothing to act on.
									playerSoundEffectLOOP = null;
								}
							});
							playerSoundEffectLOOP.prepare();
							playerSoundEffectLOOP.start();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						try {
							if(playerSoundEffectLOOP == null) playerSoundEffectLOOP = new MediaPlayer();
							else { releaseMediaPlayer(playerSoundEffectLOOP); playerSoundEffectLOOP = new MediaPlayer(); }
							playerSoundEffectLOOP.setDataSource(soundEffectPath);
							playerSoundEffectLOOP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									releaseMediaPlayer(mp);
								}
							});
							playerSoundEffectLOOP.prepare();
							playerSoundEffectLOOP.pause();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if(type.equals("CH1")) {
					Log.v("TKApp", "CH1 " + "playSoundEffectWithType: " + playerSoundEffectCH1);
					try {

						Log.v("TKApp", "CH11 " +"targetPlayer: ");
						Log.v("TKApp", "CH12 " +"targetPlayer: " + playerSoundEffectCH1);
						// A new request on a busy channel releases the old player, cutting its
						// sound off mid-play; CH1 and CH2 never play over themselves.
						if(playerSoundEffectCH1 == null) playerSoundEffectCH1 = new MediaPlayer();
						else { releaseMediaPlayer(playerSoundEffectCH1); playerSoundEffectCH1 = new MediaPlayer(); }
						playerSoundEffectCH1.setDataSource(soundEffectPath);
						playerSoundEffectCH1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								releaseMediaPlayer(mp);
							}
						});
						playerSoundEffectCH1.prepare();
						playerSoundEffectCH1.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if(type.equals("CH2")) {
					try {
						if(playerSoundEffectCH2 == null) playerSoundEffectCH2 = new MediaPlayer();
						else { releaseMediaPlayer(playerSoundEffectCH2); playerSoundEffectCH2 = new MediaPlayer(); }
						playerSoundEffectCH2.setDataSource(soundEffectPath);
						playerSoundEffectCH2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								releaseMediaPlayer(mp);
							}
						});
						playerSoundEffectCH2.prepare();
						playerSoundEffectCH2.start();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			});
		}

		/**
		 * Starts a background track from _rootUrl + path, optionally looping. A request for the
		 * track already recorded is ignored, so a page can call this again without restarting the
		 * music. A new path releases the old player first. Both pages are told {"status":"play"}
		 * after the attempt.
		 */
		public void playSoundBG(final String path, final boolean isLoop) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					String tempSoundBGPath = _rootUrl+path;
					Log.v("TKApp", "playSoundBG0: " + tempSoundBGPath + " == _soundBGPath: " + _soundBGPath + " ,isLoop: " + isLoop + " ,tempSoundBGPath: " + tempSoundBGPath);
					if(!_soundBGPath.equals(tempSoundBGPath)) {
						_soundBGPath = tempSoundBGPath;
						Log.v("TKApp", "playSoundBG1");
						try {
							Log.v("TKApp", "playSoundBG2");
							releaseMediaPlayer(_mediaPlayer);
							_mediaPlayer = new MediaPlayer();
							_mediaPlayer.setDataSource(_soundBGPath);
							_mediaPlayer.setLooping(isLoop);
							_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									Log.v("TKApp", "XXX => onCompletion");
									// Only a non-looping track reaches completion. stopSoundBG
									// then clears _soundBGPath, so a later request for the same
									// track plays again.
									stopSoundBG();
								}
							});
							_mediaPlayer.prepare();
							_mediaPlayer.start();
							Log.v("TKApp", "playSoundBG3");
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							Log.v("TKApp", "playSoundBG4 : " + e.getMessage());
						} catch (SecurityException e) {
							e.printStackTrace();
							Log.v("TKApp", "playSoundBG5 : " + e.getMessage());
						} catch (IllegalStateException e) {
							e.printStackTrace();
							Log.v("TKApp", "playSoundBG6 : " + e.getMessage());
						} catch (IOException e) {
							e.printStackTrace();
							Log.v("TKApp", "playSoundBG7 : " + e.getMessage());
						}
	
						Log.v("TKApp", "playSoundBG4");
						String json = "{\"status\":\"play\"}";
						onSoundChange(json);
					}				
				}
			});
		}

		/**
		 * Clears the recorded path before releasing, so the next playSoundBG with any path, even
		 * the same one, starts a new player.
		 */
		public void stopSoundBG() {
			runOnUiThread(new Runnable(){
				public void run() {
					_soundBGPath = "";
					releaseMediaPlayer(_mediaPlayer);
					String json = "{\"status\":\"stop\"}";
					onSoundChange(json);
				}
			});
		}

		public void muteSound() {
			Log.v("TKApp", "muteSound");
			runOnUiThread(new Runnable(){
				public void run() {
					// Muting twice stores 0 the second time, so a later unmute falls back to the
					// default level.
					_lastMediaVolume = _audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					Log.v("TKApp", "_lastMediaVolume: " + _lastMediaVolume);
					_audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
					onSoundChange("{\"volume\":\"" + getMediaVolume() + "\"}");
				}
			});
		}

		public void unMuteSound() {
			Log.v("TKApp", "unMuteSound");
			runOnUiThread(new Runnable(){
				public void run() {
					Log.v("TKApp", "_lastMediaVolume: " + _lastMediaVolume);
					// With a maximum of 15, a saved level of 0 restores 7.
					if(_lastMediaVolume <= 0) {
						_lastMediaVolume = _defaultMediaVolume;
					}
					_audio.setStreamVolume(AudioManager.STREAM_MUSIC, _lastMediaVolume, AudioManager.FLAG_SHOW_UI);
					onSoundChange("{\"volume\":\"" + getMediaVolume() + "\"}");
				}
			});
		}

		public void showLoadingContent() {
			Log.v("TKApp", "showLoadingContent");
			runOnUiThread(new Runnable(){
				public void run() {
					_loadingLayout.setVisibility(View.VISIBLE);
				}
			});
		}

		public void hideLoadingContent() {
			Log.v("TKApp", "hideLoadingContent");
			runOnUiThread(new Runnable(){
				public void run() {
					_loadingLayout.setVisibility(View.GONE);
				}
			});
		}

		/**
		 * The index is written as a bare number into the script, so the main page's
		 * gotoPageByIndex receives a number.
		 */
		public void gotoPageByIndex(final int index) {
			runOnUiThread(new Runnable(){
				public void run() {
					_webView.loadUrl("javascript:gotoPageByIndex("+index+") ");
				}
			});
		}

		public void nextPage() {
			runOnUiThread(new Runnable(){
				public void run() {
					Log.v("TKApp","nextPage()");
					_webView.loadUrl("javascript:nextPage()");
				}
			});
		}

		public void backPage() {
			Log.v("TKApp", "WEBVIEW"+" : "+"backPage");
			runOnUiThread(new Runnable(){
				public void run() {
					Log.v("TKApp","backPage()");
					_webView.loadUrl("javascript:backPage()");
				}
			});
		}

		/**
		 * Carries a command from the controller page to the main page's contentCmdResponder. The
		 * JSON arrives as a single-quoted string literal, so the page must parse it itself.
		 */
		public void controlCmdSender(final String json) {
			Log.v("TKApp", "controlCmdSender: json = "+json);
			runOnUiThread(new Runnable(){
				public void run() {
					_webView.loadUrl("javascript:contentCmdResponder('"+escapeJsString(json)+"') ");
				}
			});
		}

		public void setOrientation(String orientation)
		{
			Log.v("TKApp", "setOrientation ::: " + orientation);
			_setOrientation(orientation);
		}

		/**
		 * Tells the controller which slide the main page shows; without a controller the call is
		 * dropped.
		 */
		public void syncControl(final int slideIndex) {
			Log.v("TKApp", "syncControl: " + slideIndex);
			if(_isHaveController){
				runOnUiThread(new Runnable(){
					public void run() {
						_webViewController.loadUrl("javascript:syncControl("+slideIndex+") ");
					}
				});
			}
		}

		/**
		 * The reverse of controlCmdSender: it passes the main page's JSON to the controller's
		 * controlCmdResponder and does nothing without a controller.
		 */
		public void contentCmdSender(final String json) {
			Log.v("TKApp", "controlCmdSender: json = "+json);
			if(_isHaveController){
				runOnUiThread(new Runnable(){
					public void run() {
						_webViewController.loadUrl("javascript:controlCmdResponder('"+escapeJsString(json)+"') ");
					}
				});
			}
		}

		/**
		 * Answers the controller with the music volume as a fraction from 0 to 1, for example 0.6
		 * for level 9 of 15.
		 */
		public void requestVolumeApp() {
			Log.v("TKApp","requestVolumeApp");
			if(_isHaveController){
				runOnUiThread(new Runnable(){
					public void run() {
						float mediaVolume = getMediaVolume();
						_webViewController.loadUrl("javascript:responseVolumeApp("+mediaVolume+") ");
					}
				});
			}
		}

		/**
		 * Sends the same escaped JSON to both pages, so the main page and the controller see every
		 * sound change.
		 */
		public void onSoundChange(final String json) {
			Log.v("TKApp","onSoundChange inner: " + json);
			runOnUiThread(new Runnable(){
				public void run() {
					_webView.loadUrl("javascript:onSoundChange('" + escapeJsString(json) + "')");
					if(_isHaveController){
						_webViewController.loadUrl("javascript:onSoundChange('" + escapeJsString(json) + "')");
					}
				}
			});
		}

		@SuppressWarnings("deprecation")
		public void getOrientationFromDevice() {
			Log.v("TKApp", "WEBVIEW"+" : "+"getOrientationFromDevice() " + webView);

			runOnUiThread(new Runnable(){
				public void run() {
					if (Screen.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
						webView.loadUrl("javascript:_onOrientationChange('p')");
					} else {
						webView.loadUrl("javascript:_onOrientationChange('l')");
					}
				}
			});

		}

		/**
		 * Reads the installed package's versionName and passes it to the main page's
		 * setAppVersion, even when the controller page asked.
		 */
		public void getAppVersion() {
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			final String version = pInfo.versionName;
			runOnUiThread(new Runnable(){
				public void run() {
					_webView.loadUrl("javascript:setAppVersion('" + escapeJsString(version) + "') ");
				}
			});
		}
	}

	/**
	 * Shows a web view's full-screen video ("custom view") in _customViewLayout while both web
	 * views are hidden, and supplies a video poster and loading view.
	 */
	private class WebChromeClientAdapter extends WebChromeClient {
			private Bitmap mDefaultVideoPoster;
			private View mVideoProgressView;
	
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				Log.i("TKApp", "here in on ShowCustomView");
				// Both web views are hidden before the check below, even when a second request is
				// then turned away.
				_webView.setVisibility(View.GONE);
				if(_isHaveController) _webViewController.setVisibility(View.GONE);

				// if a view already exists then immediately terminate the new one
				if (_customView != null) {
					// Only one custom view is shown at a time; a second request is closed at once
					// through its own callback.
					callback.onCustomViewHidden();
					return;
				}
				_customViewLayout.addView(view);
				_customView = view;
				_customViewCallback = callback;
				_customViewLayout.setVisibility(View.VISIBLE);
			}
	
			@Override
			public void onHideCustomView() {
				Log.v("TKApp", "onHideCustomView");
				// Does nothing when no custom view is shown, so the back, stop and exit paths may
				// call it freely.
				if (_customView != null) {
					_customView.setVisibility(View.GONE);
					_customViewLayout.removeView(_customView);
					_customView = null;
					_customViewLayout.setVisibility(View.GONE);
					_customViewCallback.onCustomViewHidden();
					_webView.setVisibility(View.VISIBLE);
					if(_isHaveController) _webViewController.setVisibility(View.VISIBLE);
				}
			}
			
			@Override 
			public Bitmap getDefaultVideoPoster() {
				if (mDefaultVideoPoster == null) {
					// Decoded once and then reused for every video without a poster.
					mDefaultVideoPoster = BitmapFactory.decodeResource( getResources(), R.drawable.default_video_poster);
				}
				return mDefaultVideoPoster; 
			}
			 
			@Override 
			public View getVideoLoadingProgressView() {
				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(WebViewActivity.this);
					mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
				}
				return mVideoProgressView; 
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				WebViewActivity.this.setTitle(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The window progress scale runs from 0 to 10000, so the page's percent is
				// multiplied by 100; 50 % becomes 5000.
				WebViewActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Grants location to every origin for the current request, without asking and
				// without remembering the grant (retain is false).
				callback.invoke(origin, true, false);
			}
	}
	
	private class WebViewClientAdapter extends WebViewClient {
		/**
		 * True for the controller view; only the main view's loads are timed.
		 */
		private boolean isController = false;
	
		public WebViewClientAdapter(boolean isController) {
			this.isController = isController;
		}
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String urlNewString) {
			Log.v("TKApp","WEBVIEW"+" : "+"shouldOverrideUrlLoading");
			// Returning false lets the web view follow every link itself rather than handing it to
			// another app.
			return false; // let the WebView load the URL itself
		}
	
		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			Log.v("TKApp","WEBVIEW"+" : "+"onPageStarted");
			if (!isController) {
				Log.v("TKApp", "onPageStarted url:" + url + " ,_loadingFinished: "
					+ String.valueOf(_loadingFinished) + " ,_redirect: " + String.valueOf(_redirect));
	
				// The old timer is cancelled before a new one is armed, so only the latest
				// main-page load can trigger the timeout dialog.
				if (_timer != null) {
					_timer.cancel();
				}
				_timer = new Timer();
				_timer.schedule(new LoadURLTimeoutTask(), TIME_OUT);
				_loadingFinished = false;
			}
		}
	
		@Override
		public void onPageFinished(WebView webView, String url) {
			Log.v("TKApp","WEBVIEW"+" : "+"onPageFinished");
			if(isFirstTimeLoad) {
				isFirstTimeLoad = false;
			}

			// Injected after every page finishes, in both views, because each navigation discards
			// the previous page's globals. doBack(page) calls the page's PausePlayer and then goes
			// to big.html for 'big_detail' or to index.html otherwise.
			webView.loadUrl("javascript:function doBack(page) { PausePlayer(); if(page == 'big_detail') { window.location='big.html'; } else {  window.location='index.html';   }    }");

			if (!isController) {
				Log.v("TKApp", "onPageFinished url:" + url + " ,_loadingFinished: "
					+ String.valueOf(_loadingFinished) + " ,_redirect: " + String.valueOf(_redirect));
	
				// Marks the load done before the timer is cancelled, so a timeout task that is
				// already queued finds nothing to do.
				if (!_redirect) {
					_loadingFinished = true;
				}
	
				if (_timer != null) {
					Log.v("TKApp", "cancle timer");
					_timer.cancel();
					_timer = null;
				}
	
				if (!_loadingFinished || _redirect) {
					_redirect = false;
				}
			}
		}
	}
	
	/**
	 * Runs on the Timer's own thread TIME_OUT ms after a main-page load starts.
	 */
	private class LoadURLTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The web view and the timer are the UI thread's, as in onPageFinished.
			runOnUiThread(new Runnable() {
				public void run() {
					Log.v("TKApp", "LoadURLTimeoutTask ,_loadingFinished: " + String.valueOf(_loadingFinished)
							+ " ,_redirect: " + String.valueOf(_redirect));
					// Checked again on the UI thread because the page may have finished between
					// the timer firing and this code running.
					if (!_loadingFinished) {
						_webView.stopLoading();
						_timer.cancel();
						_timer = null;
	
						alertTimeoutDialog();
					}
				}
			});
		}
	}
	
	/**
	 * True while a full-screen video view is shown.
	 */
	public boolean inCustomView() {
		return (_customView != null);
	}
	
	/**
	 * Same as the bridge's onSoundChange but runs directly, so it must be called on the UI thread,
	 * as onKeyDown is.
	 */
	private void onSoundChange(String json) {
		Log.v("TKApp","onSoundChange external: " + json);
		_webView.loadUrl("javascript:onSoundChange('" + escapeJsString(json) +"')");
		if(_isHaveController){
			_webViewController.loadUrl("javascript:onSoundChange('" + escapeJsString(json) +"')");
		}
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					// Escaping '%' keeps a sequence such as %27 from being read as a URL escape
					// when the javascript: URL is loaded.
					if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	public class RemoteControlReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The play key is recognised but not acted on
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())
					&& KeyEvent.KEYCODE_MEDIA_PLAY == ((KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode()) {
			}
		}
	}
	
	/**
	 * Current music level divided by the stream maximum, a fraction from 0 to 1; for example, 9 of
	 * 15 gives 0.6.
	 */
	private float getMediaVolume() {
		int mediaVolume = _audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float result = (float) mediaVolume / (float) _maxMediaVolume;
		return result;
	}
	
	/**
	 * The dialog has only an OK button, which loads _url whether or not the connection has
	 * returned. Through onPageStarted, that load arms the timeout again.
	 */
	private void alertNoInternetConnectionDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebViewActivity.this);
				alertDialog.setTitle("No internet connection");
				alertDialog.setMessage("Please connect to the network and try again.");
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						_webView.loadUrl(_url);
					}
				});
				alertDialog.show();
			}
		});
	}
	
	
	/**
	 * Every call shows a new dialog from the builder set up in onCreate, so repeated timeouts can
	 * stack dialogs.
	 */
	private void alertTimeoutDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				_alertDialog.show();
			}
		});
	}
	
	/**
	 * Sends the page two calls: the required hook _onOrientationChange, and the optional
	 * onOrientationChange only when the page defines it as a function. Every orientation other
	 * than portrait is reported as 'l'.
	 */
	private void sendDataOnOrientationChange(final WebView webView) {
		if (Screen.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
			Log.v("TKApp","WEBVIEW"+" : "+"sendDataOnOrientationChange ORIENTATION_PORTRAIT: " + webView);
			webView.loadUrl("javascript:_onOrientationChange('p')");
			webView.loadUrl("javascript:if(typeof window.onOrientationChange == 'function') {onOrientationChange('p')}");
		} else {
			Log.v("TKApp", "sendDataOnOrientationChange LAND: " + webView);
			webView.loadUrl("javascript:_onOrientationChange('l')");
			webView.loadUrl("javascript:if(typeof window.onOrientationChange == 'function') {onOrientationChange('l')}");
		}
	
	}

}
