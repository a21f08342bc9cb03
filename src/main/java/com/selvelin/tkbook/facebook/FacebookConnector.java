/*
 * Signs the user in to Facebook, keeps their Facebook user id in the default shared preferences
 * under "facebook_id", and sends an ebook "like" to the server. Both login and submitLikeEbook
 * open the active session when the wrapped Facebook object has no valid session, ask the Graph API
 * for /me, store the user id in fb_id and start FacebookRequestAsyncTask. That task saves fb_id on
 * a background thread and, for a like, calls LikeEbook and reloads the ebook list. Its
 * onPostExecute then updates the EbookObject and the optional views on the UI thread. fb_id and
 * _sharedPreference are shared between the callbacks and the task, so both must be set before the
 * task is executed.
 */
package com.selvelin.tkbook.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.selvelin.tkbook.resource.Ebook;
import com.selvelin.tkbook.resource.EbookObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import th.or.evtetix.tkapp.R;

public class FacebookConnector {

	/**
	 * Its isSessionValid result decides whether a new session is opened or the saved id is reused.
	 */
	private Facebook _facebook;
	/**
	 * Cast to Activity whenever a session is opened, so callers must pass an Activity here.
	 */
	private Context _context;
	private String[] _permissions;
	private SharedPreferences _sharedPreference;
	/**
	 * Set to false at the start of each sign-in attempt; only the like path sets it to true once
	 * /me returns a user.
	 */
	private Boolean isSuccess;
	/**
	 * Facebook user id, taken from the /me response or from preferences; the async task reads it
	 * and writes it back to preferences.
	 */
	private String fb_id;
	
	/**
	 * Only builds the Facebook object from appId; no session is opened until login or
	 * submitLikeEbook runs.
	 */
	public FacebookConnector(Context context, String appId, String[] permissions){
		_facebook = new Facebook(appId);
		_context = context;
		_permissions = permissions;
	}
	
	public String getAccessToken(){
		return _facebook.getAccessToken();
	}
	
	/**
	 * Passes an activity result on to the Facebook object so it can finish an authorization it
	 * started.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data){
		_facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public Facebook getFacebookObj(){
		return _facebook;
	}
	
	/**
	 * Does nothing when the session is already valid. Otherwise it opens a session with the login
	 * UI allowed, fetches /me, and runs the task with isSubmitLikeEbook false, so the task only
	 * saves the id.
	 */
	public void login(){
		Log.d("Loggggg", "login");
		if(!_facebook.isSessionValid()){
			isSuccess = false;
			Session.openActiveSession((Activity)_context, true, new Session.StatusCallback() {
				// callback when session changes state
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					// The status callback can fire on several state changes; only an opened
					// session goes on to the /me request.
					if (session.isOpened()) {
		
						// make request to the /me API
						Request.newMeRequest(session, new Request.GraphUserCallback() {
		
							// callback after Graph API response with user object
							
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									fb_id = user.getId(); 
									// Must be assigned before the task runs, because
									// setFacebookIdToSharedPreferences edits this object.
									_sharedPreference = PreferenceManager.getDefaultSharedPreferences(_context);
									FacebookRequestAsyncTask task = new FacebookRequestAsyncTask(false, null,  null, null, null);
                                    task.execute(_context);
								}
							}
						}).executeAsync();
					}
				}
			});	
		}
	}
	
	/**
	 * Disables the button at once, then either signs in first (no valid session) or reuses the
	 * saved id, and in both cases runs the task in like mode with the given content and views.
	 */
	public void submitLikeEbook(final String contentId, final ImageButton button, final TextView textView, final EbookObject ebook){
		Log.d("Logggg", "submitLikeEbook");
		isSuccess = false;
		Log.v("TKApp", "submitLikeEbook() isSessionValid: "+_facebook.isSessionValid());
		if(button != null){
			button.setEnabled(false);
		}
		if(!_facebook.isSessionValid()){
			Session.openActiveSession((Activity)_context, true, new Session.StatusCallback() {
				// callback when session changes state

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
		
						// make request to the /me API
						Request.newMeRequest(session, new Request.GraphUserCallback() {
		
							// callback after Graph API response with user object
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null) {
									isSuccess = true;
									fb_id = user.getId(); 
									_sharedPreference = PreferenceManager.getDefaultSharedPreferences(_context);
									FacebookRequestAsyncTask task = new FacebookRequestAsyncTask(true, contentId,  button, textView, ebook);
                                    task.execute(_context);
								}
							}
						}).executeAsync();
					}
				}
			});	
		}else{
			_sharedPreference = PreferenceManager.getDefaultSharedPreferences(_context);
			// No sign-in callback runs here, so the id is the one stored at the last sign-in.
			fb_id = _sharedPreference.getString("facebook_id", null);
			FacebookRequestAsyncTask task = new FacebookRequestAsyncTask(true, contentId,  button, textView, ebook);
            task.execute(_context);
		}
	}

	/**
	 * Runs on the task's background thread. It writes fb_id under "facebook_id" with a synchronous
	 * commit; any exception is printed and swallowed.
	 */
	public void setFacebookIdToSharedPreferences(){		
		try {
			String facebookId = this.fb_id;
			Log.v("TKApp", "setFacebookId: "+facebookId);
			Log.v("TKApp", "FacebookRequestAsyncTask ==> facebookId: "+facebookId);
			
			SharedPreferences.Editor editor = _sharedPreference.edit();
			editor.putString("facebook_id", facebookId);
			editor.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Context parameter is ignored; the task uses the outer _context. doInBackground runs off
	 * the UI thread and onPostExecute back on it, so only onPostExecute touches the views.
	 */
	private class FacebookRequestAsyncTask  extends AsyncTask<Context, Integer, String> {
		private boolean isSubmitLikeEbook;
		private String contentId;
		private ImageButton button;
		private TextView textView;
		private EbookObject ebook;
		/**
		 * Written in doInBackground and read in onPostExecute, which is how the new count reaches
		 * the UI thread.
		 */
		private int sumLike = 0;
		
		public FacebookRequestAsyncTask(boolean isSubmitLikeEbook, String contentId,  ImageButton button, TextView textView, EbookObject ebook) {
			super();
			this.isSubmitLikeEbook = isSubmitLikeEbook;
			this.contentId = contentId;
			this.button = button;
			this.textView = textView;
			this.ebook = ebook;
	    } 		
		@Override
	    protected void onPreExecute() {
	        Log.v("TKApp", "FacebookRequestAsyncTask onPreExecute()");
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(Context... params) {
	    	// The id is saved first in both modes, so a plain login also persists it.
	    	setFacebookIdToSharedPreferences();
	    	String status = "ok";
	    	String facebookId = fb_id;
	    	if(isSubmitLikeEbook){
	    		LikeEbook likeEbook = new LikeEbook();
	    		// The result holds "status" and "data", where data carries "sum_like" as a string.
	    		HashMap<String, Object> result = likeEbook.likeEbook(_context, facebookId, contentId);
	    		status = (String)result.get("status");
				Log.d("doInBackground", facebookId.toString());
				
				HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
				if(status.equals("ok")){
					// Only parsed when the status is "ok"; otherwise sumLike stays 0 and
					// onPostExecute skips the update.
					sumLike = Integer.parseInt((String)data.get("sum_like"));
				}
				
				// Reloads the server list for this id; as a side effect this resets SharedVariable
				// paths and HomeActivity._categoryList.
				new Ebook().fetchEbookList(_context, facebookId);
	    	}
			
			return status;
			
	    }
	    	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        Log.v("TKApp", "FacebookRequestAsyncTask onProgressUpdate(): "+values[0]);
	    }
	 
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        Log.v("TKApp", "FacebookRequestAsyncTask onCancelled()");
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        Log.v("TKApp", "FacebookRequestAsyncTask onPostExecute(): "+result);
	        // The login task also returns "ok", so the isSubmitLikeEbook check keeps it from
	        // touching a null ebook.
	        if(isSubmitLikeEbook && result.equals("ok")){
	        	ebook.setIsLiked(true);
	        	ebook.setSumLike(sumLike);
	        	if(button != null){
	        		button.setImageResource(R.drawable.facebook_liked_button);            	
	        	}
            	
            	if(textView != null){
            		// Groups digits by three, e.g. 1234567 shows as "1,234,567" in a locale that
            		// groups with commas.
            		NumberFormat formatter = new DecimalFormat("###,###,###.##");
            		textView.setText(formatter.format(sumLike));
            	}
	        }
	    }
	}
	
	/**
	 * Calls Facebook.logout off the UI thread; errors are printed and the result is always
	 * "complete".
	 */
	private class FacebookLogoutAsyncTask  extends AsyncTask<Context, Integer, String> {

		public FacebookLogoutAsyncTask() {
			super();
	    } 		
		@Override
	    protected void onPreExecute() {
	        Log.v("TKApp", "FacebookLogoutAsyncTask onPreExecute()");
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected String doInBackground(Context... params) {
	    	try {
	    		_facebook.logout(_context);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
			return "complete";
			
	    }
	    	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        Log.v("TKApp", "FacebookLogoutAsyncTask onProgressUpdate(): "+values[0]);
	    }
	 
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        Log.v("TKApp", "FacebookLogoutAsyncTask onCancelled()");
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        Log.v("TKApp", "FacebookLogoutAsyncTask onPostExecute(): "+result);
	    }
	}
}
