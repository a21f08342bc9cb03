/*
 * Applies a typeface either to one TextView or to every TextView found by walking a view tree
 * depth first.
 */
package com.selvelin.tkbook.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontFace {
	public static final void setFontFace(final ViewGroup mContainer, final Typeface mFont) {
		// A null container or font makes the call do nothing.
		if (mContainer == null || mFont == null) return;

	    final int mCount = mContainer.getChildCount();
	    // Loop through all of the children.
	    for (int i = 0; i < mCount; ++i) {
	        final View mChild = mContainer.getChildAt(i);
	        // Children that are neither TextView nor ViewGroup are skipped, so recursion ends at
	        // leaf views.
	        if (mChild instanceof TextView) {
	            // Set the font if it is a TextView.
	            ((TextView) mChild).setTypeface(mFont);
	        } else if (mChild instanceof ViewGroup) {
	            // Recursively attempt another ViewGroup.
	            setFontFace((ViewGroup) mChild, mFont);
	        }
	    }
	}
	
	public static final void setTextViewFontFace(final TextView textView, final Typeface mFont) {
		// A null view or font is ignored instead of throwing.
		if (textView == null || mFont == null) return;

	    textView.setTypeface(mFont);
	}
}
