/*
 * Shows a cover in an ImageView. It comes from the memory map at once if present; otherwise the
 * view shows the default cover while one of three worker threads fetches the image. The worker
 * reads the disk cache or the URL, stores the bitmap in memory, and posts to the main thread.
 * There, _imageViews decides whether the view still wants that URL. Offline loads skip the disk
 * cache and read the URL directly.
 */
package com.selvelin.tkbook.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.selvelin.tkbook.resource.SharedVariable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import th.or.evtetix.tkapp.R;

/**
 * Loads images off the UI thread and keeps them in memory; online images are also kept in
 * CACHE_DIR on external storage. A recycled view only gets the image of the last URL it asked
 * for, and keeps the default cover when an image can't be had.
 */
public class ImageLoader {

	private Map<String, Bitmap> _memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let dropped views be collected; each value is the last URL that view asked for.
	 */
	private Map<ImageView, String> _imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three images are fetched at a time; further requests wait in the executor's queue.
	 */
	private ExecutorService _executor = Executors.newFixedThreadPool(3);
	private Handler _handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void displayImage(final String url, final ImageView imageView, final boolean isOnline) {
		_imageViews.put(imageView, url);
		Bitmap bitmap = _memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Reset to the default first, so a recycled view does not show the previous book's cover
		// while the new one loads.
		imageView.setImageResource(R.drawable.ebook);
		_executor.submit(new Runnable() {
			public void run() {
				final Bitmap loaded = getBitmap(url, isOnline);
				// On failure nothing is cached or posted, so the view keeps the default cover and
				// a later call tries again.
				if (loaded == null) {
					return;
				}
				_memoryCache.put(url, loaded);
				_handler.post(new Runnable() {
					public void run() {
						// The view may have been reused for another book meanwhile; only the
						// latest URL it asked for is applied.
						if (url.equals(_imageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, boolean isOnline) {
		File cacheFile = null;
		if (isOnline && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), SharedVariable.CACHE_DIR);
			cacheDir.mkdirs();
			// The file is named by the URL's hashCode in decimal, so a hash of -5 gives a file
			// named "-5".
			cacheFile = new File(cacheDir, String.valueOf(url.hashCode()));
			if (cacheFile.exists()) {
				return BitmapFactory.decodeFile(cacheFile.getPath());
			}
		}
		try {
			InputStream is = new URL(url).openStream();
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bufferLength;
			// The whole image is kept in memory, so the same bytes can be both written to the
			// cache and decoded.
			while ((bufferLength = is.read(buffer)) > 0) {
				image.write(buffer, 0, bufferLength);
			}
			is.close();
			byte[] bytes = image.toByteArray();
			// Only online loads with mounted storage have a cache file to write.
			if (cacheFile != null) {
				FileOutputStream os = new FileOutputStream(cacheFile);
				os.write(bytes);
				os.close();
			}
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
