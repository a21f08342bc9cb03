/*
 * Robolectric tests for small helpers. They cover which network type Network.getNetworkType
 * reports, FileManager's storage check and free-size figure, DownloadManager's internal free
 * space, LogUtil's toast, and JSONParser's handling of unexpected answers. Network and storage
 * states are set through Robolectric shadows before each call, and results and toasts are read
 * back from the shadows.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.selvelin.tkbook.util.FileManager;
import com.selvelin.tkbook.util.LogUtil;
import com.selvelin.tkbook.util.Network;
import com.selvelin.tkbook.util.request.DownloadManager;
import com.selvelin.tkbook.util.request.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context _context = RuntimeEnvironment.getApplication();

	/**
	 * Installs a NetworkInfo of the given type, with a detailed state that matches state.
	 * CONNECTED and CONNECTING map across; any other state becomes DISCONNECTED.
	 */
	private void setNetwork(int type, NetworkInfo.State state) {
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
				: state == NetworkInfo.State.CONNECTING ? NetworkInfo.DetailedState.CONNECTING : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(_context.getSystemService(ConnectivityManager.class))
				.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
	}

	/**
	 * Mobile is reported even when it is only CONNECTING and Wi-Fi is CONNECTED. Wi-Fi is reported
	 * once mobile is DISCONNECTED, and "none" once both are.
	 */
	@Test
	public void mobileWinsOverWifiAndConnectingCounts() {
		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertEquals("mobile", Network.getNetworkType(_context));

		setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
		assertEquals("wifi", Network.getNetworkType(_context));

		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals("none", Network.getNetworkType(_context));

		// A null entry for the mobile type must not stop the Wi-Fi check.
		shadowOf(_context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
		assertEquals("wifi", Network.getNetworkType(_context)); // a tablet with no mobile radio
	}

	@Test
	public void onlyMountedStorageIsReadyAndCounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With ShadowStatFs's default 4096-byte block, 512 available blocks are 2,097,152 bytes.
		// The expected 2.0 shows the size is given in megabytes from available blocks, not free
		// ones.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 600, 512);
		assertTrue(FileManager.checkSDCard(_context));
		assertEquals(2.0f, FileManager.getAvailableExternalStorageSize(_context), 0.001f);

		// Read-only storage does not count as ready. The check shows a warning toast, and the free
		// size drops to 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(FileManager.checkSDCard(_context));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Warning"));
		assertEquals(0f, FileManager.getAvailableExternalStorageSize(_context), 0f);

		// Removed storage also fails the check, with a toast saying it was not found.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(FileManager.checkSDCard(_context));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not found"));
	}

	@Test
	public void internalFreeSpaceIsInMegabytes() {
		// 256 available blocks of 4096 bytes make 1,048,576 bytes, which is the expected 1.0
		// megabyte.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 2048, 1024, 256);
		assertEquals(1.0f, DownloadManager.getInternalFreeSpace(), 0.001f);
	}

	/**
	 * The toast text is exactly the method's name.
	 */
	@Test
	public void saveLogcatToFileTellsTheUser() {
		try {
			LogUtil.saveLogcatToFile(_context);
		} catch (IOException noLogcatOnThisMachine) {
			// the toast comes first either way
		}
		assertEquals("saveLogcatToFile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersThatAreNotTheExpectedJsonGiveNull() {
		// An HTML answer and a JSON object shaped as a list both give null. An object with a
		// status field comes back as a map in which that field can be read with get.
		assertNull(JSONParser.getData(new ByteArrayInputStream("<html>".getBytes())));
		assertNull(JSONParser.getData(new ByteArrayInputStream("{\"listItem\":[{\"id\":\"x\"}]}".getBytes())));
		assertEquals("ok", JSONParser.getData(new ByteArrayInputStream("{\"status\":\"ok\"}".getBytes())).get("status"));
	}
}
