/*
 * Shared set-up for the Robolectric tests. resetApp clears the app's static state and makes sure
 * the HTTP server behind the proxy port is running. startHome launches the home screen and waits
 * for its first list load. waitFor drives the main looper while background threads finish. row and
 * cell force a layout so that list children exist before a test reads them. Tests call resetApp
 * before starting any screen, since the activities read the statics it clears.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.selvelin.tkbook.resource.SharedVariable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import th.or.evtetix.tkapp.R;

/** Test helper: the library replacement, a fresh app state, and waiting on the app's background work. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts stubs/library/LibraryServer.java on the proxy port the build gives, once per JVM. */
	public static synchronized void startLibrary() throws Exception {
		// Integer.parseInt throws if the http.proxyPort property is absent, so every test needs it
		// set.
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		// A successful connection means a server started earlier in this JVM is still up, so it is
		// reused.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return;
		} catch (Exception notRunning) {
			// started below
		}
		String java = System.getProperty("java.home") + "/bin/java";
		final Process server = new ProcessBuilder(java, "stubs/library/LibraryServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		// The shutdown hook ends the server process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Reading the first output line keeps tests from running before the server is ready; a
		// line without "listening" fails the set-up.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			fail("library replacement did not start: " + line);
		}
	}

	/** A device with mounted storage and nothing left from an earlier test. */
	public static void resetApp() throws Exception {
		startLibrary();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These statics outlive each test in the same JVM, so the queued downloads, the
		// installed-book map and the adapter are emptied before the next screen starts.
		HomeActivity._contentQueqeArray.clear();
		HomeActivity._downloadedEbookList.clear();
		HomeActivity._adapter = null;
		SharedVariable.isSetContentPath = false;
	}

	public static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Runs the main looper until done holds, while background threads work. */
	public static void waitFor(BooleanSupplier done) {
		// Twenty-second limit; each round runs the queued main-thread work, then sleeps 10 ms so
		// worker threads can post more.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle so that work posted by the final background step also runs before the test
		// checks views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher screen and waits until its list is loaded. */
	public static ActivityController<HomeActivity> startHome() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity home = controller.get();
		// Waits for the progress bar to leave VISIBLE, which the tests treat as the end of a list
		// load.
		waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		return controller;
	}

	/** The cell the home grid shows at a position. */
	public static View cell(HomeActivity home, int position) {
		return row((AbsListView) home.findViewById(R.id.ebook_grid_view), position);
	}

	/** Lays the list out, tall enough for every row, and returns the row at a position. */
	public static View row(AbsListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		// A 480 by 4000 layout gives every test row a child view; getChildAt counts from the first
		// visible position, so the index is shifted by it.
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}
}
