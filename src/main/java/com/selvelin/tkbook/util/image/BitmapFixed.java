/*
 * Re-applies repeat tiling to a view's bitmap background; any other kind of background, or none at
 * all, is left untouched.
 */
package com.selvelin.tkbook.util.image;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BitmapFixed {

	/**
	 * A tiled bitmap background can lose its repeat mode once set on a view; setting it again
	 * on the view's own copy makes it tile.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable background = view.getBackground();
		if (background instanceof BitmapDrawable) {
			// mutate gives the view its own drawable state, so the tile mode does not spread to
			// other views that share the same resource.
			BitmapDrawable bitmap = (BitmapDrawable) background.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}
}
