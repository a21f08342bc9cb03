/*
 * Shows the about screen, picking the portrait or landscape layout from the current screen
 * orientation, then giving every view the regular font and the header title the bold font. On a
 * configuration change the layout is inflated again, so the header reference and fonts are set
 * again after it.
 */
package com.selvelin.tkbook;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvelin.tkbook.resource.SharedVariable;
import com.selvelin.tkbook.util.FontFace;
import com.selvelin.tkbook.util.Screen;

import th.or.evtetix.tkapp.R;

public class AboutActivity extends Activity{
	
	private TextView _textHeaderTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initContentView();
		_textHeaderTitle = (TextView)findViewById(R.id.text_header_title);
		
		setFontFace();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v("TKApp", "///onConfigurationChanged: " + newConfig);
		
		// setContentView replaces the whole view tree, so the header found before is stale; the
		// lookup and font pass must follow it.
		initContentView();
		_textHeaderTitle = (TextView)findViewById(R.id.text_header_title);
		setFontFace();
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void initContentView() {
		if(Screen.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.about_activity);
		}
		else {
			setContentView(R.layout.about_activity_land);
		}
	}
	
	private void setFontFace() {
		Typeface mFont = Typeface.createFromAsset(getAssets(), SharedVariable.FONT_FACE);
		Typeface mFontBold = Typeface.createFromAsset(getAssets(), SharedVariable.FONT_FACE_BOLD);			
		// The window's root view is passed so the regular face reaches every text view in the new
		// layout.
		ViewGroup mContainer = (ViewGroup)findViewById(android.R.id.content).getRootView();        
		FontFace.setFontFace(mContainer, mFont);
		// The header's bold face is set after the container pass so it is the last face applied.
		FontFace.setTextViewFontFace(_textHeaderTitle, mFontBold);
	}
}
