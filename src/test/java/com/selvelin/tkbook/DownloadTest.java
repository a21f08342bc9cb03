/*
 * Drives downloads end to end through the real screens against the local HTTP server. The cases
 * are: a start from a grid cell, a shelf cell or the detail screen, resume and cancel, an answer
 * with no length, an archive with an entry outside the book folder, and delete and update of an
 * installed copy. A download counts as finished when the static queue empties; the tests then
 * check the files under the book folder, the database row and the cell's buttons. Some tests swap
 * in a paused executor for AsyncTask so they can act between queueing and running.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.sun.net.httpserver.HttpServer;

import com.selvelin.tkbook.component.EbookShelfItem;
import com.selvelin.tkbook.db.DatabaseAdapter;
import com.selvelin.tkbook.resource.EbookObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private HomeActivity home;

	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
	}

	// ---- download from each screen ----

	@Test
	public void downloadFromGridCell() {
		Locale.setDefault(Locale.GERMANY); // percents format with a decimal comma
		home = AppDriver.startHome().get();
		tap(0, R.id.download_button);
		// The queue empties when the download ends, whether it worked or not, so the checks that
		// follow tell the two apart.
		AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);

		assertTrue(book("sea_tales/index.html").exists());
		// Book 101 is the first grid cell.
		assertTrue(new DatabaseAdapter(home).getAllEbook().containsKey("101"));
		assertInstalled(AppDriver.cell(home, 0), true);
	}

	@Test
	public void downloadFromShelfCellIntoSubFolder() {
		home = AppDriver.startHome().get();
		home.findViewById(R.id.shelves_view_button).performClick();
		// The shelves button swaps the adapter, so cell() now reads shelf rows.
		assertTrue(HomeActivity._adapter instanceof EbookShelfItem);
		// The third book installs into a nested folder, series/part_one.
		tap(2, R.id.download_button);
		AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);

		assertTrue(book("series/part_one/index.html").exists());
		assertInstalled(AppDriver.cell(home, 2), true);
	}

	@Test
	public void downloadFromDetailScreen() {
		ActivityController<HomeActivity> controller = AppDriver.startHome();
		home = controller.get();
		tap(1, R.id.read_more_button);
		Intent intent = shadowOf(home).getNextStartedActivity();
		controller.pause().stop();
		// Robolectric's stop() keeps the window laid out (performStop(preserveWindow=true)); Android marks a
		// covered window stopped, else the home grid's re-bind takes the download's views over.
		WindowManagerGlobal.getInstance().setStoppedState(home.getActivityToken(), true);
		EbookDetailActivity detail = Robolectric.buildActivity(EbookDetailActivity.class, intent).setup().get();
		detail.findViewById(R.id.download_button).performClick();
		AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);

		assertTrue(book("classroom/index.html").exists());
		// The detail screen's own buttons show the stored set, so its views received the
		// download's end state.
		assertInstalled(detail.getWindow().getDecorView(), true);
	}

	// ---- cancel and resume ----

	@Test
	public void downloadResumesPartialFile() throws Exception {
		byte[] zip = served("stocks/content/classroom.zip");
		// Half of the real archive is placed in the temp folder first; the download must continue
		// from there and produce the same pages.
		File temp = partialTemp(zip, zip.length / 2);
		home = AppDriver.startHome().get();
		tap(1, R.id.download_button);
		AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);

		for (String page : new String[] {"index.html", "page2.html"}) {
			assertArrayEquals(served("stocks/content/classroom/" + page), book("classroom/" + page));
		}
		// The temp file is gone once the archive is installed.
		assertFalse(temp.exists());
	}

	@Test
	public void cancelStopsQueuedDownloadAndKeepsPartialFile() throws Exception {
		File temp = partialTemp(served("stocks/content/classroom.zip"), 500);
		home = AppDriver.startHome().get();
		// A paused executor keeps the AsyncTask queued, so cancel is pressed before anything is
		// fetched.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		tap(1, R.id.download_button);
		assertEquals(1, HomeActivity._contentQueqeArray.size());
		tap(1, R.id.cancle_button);
		// Running the cancelled task now must leave the partial file alone, which keeps its 500
		// bytes.
		executor.runAll();
		// With a condition that is already true, waitFor only idles the main looper, running the
		// posted UI updates.
		AppDriver.waitFor(() -> true);

		assertTrue(HomeActivity._contentQueqeArray.isEmpty());
		assertEquals(500, temp.length());
		assertFalse(book("classroom/index.html").exists());
		View cell = AppDriver.cell(home, 1);
		assertInstalled(cell, false);
		assertEquals(View.GONE, cell.findViewById(R.id.cancle_button).getVisibility());
	}

	@Test
	public void downloadWithoutALengthEndsBackAtDownload() throws Exception {
		byte[] zip = served("stocks/content/classroom.zip");
		home = AppDriver.startHome().get();
		HttpServer noLength = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noLength.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zip);
			}
		});
		noLength.start();
		String port = System.getProperty("http.proxyPort");
		// The app's proxy points at this server for the tap only; the finally block restores the
		// shared port even if the wait fails.
		System.setProperty("http.proxyPort", String.valueOf(noLength.getAddress().getPort()));
		try {
			tap(1, R.id.download_button);
			AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);
		} finally {
			System.setProperty("http.proxyPort", port);
			noLength.stop(0);
		}
		AppDriver.waitFor(() -> true);
		// Without a length the book ends up not installed: the cell is back at download, with
		// cancel hidden.
		assertInstalled(AppDriver.cell(home, 1), false);
		assertEquals(View.GONE, AppDriver.cell(home, 1).findViewById(R.id.cancle_button).getVisibility());
	}

	// ---- install safety ----

	@Test
	public void zipWithEntryOutsideBookFolderIsRefused() throws Exception {
		home = AppDriver.startHome().get();
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		tap(1, R.id.download_button);
		executor.runAll();
		// Downloaded but not yet installed: a hostile zip takes its place for the app's own install path.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// One ordinary entry and one whose path climbs out of the book folder.
			for (String name : new String[] {"classroom/index.html", "../evil.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write("x".getBytes());
			}
		}
		Files.write(AppDriver.storage(".TKApp/Ebook_Temp/classroom.zip").toPath(), bytes.toByteArray());
		// Each round runs whatever the app queued on the executor; runAll returns a count, so the
		// >= 0 test only makes sure it runs every time.
		AppDriver.waitFor(() -> executor.runAll() >= 0 && HomeActivity._contentQueqeArray.isEmpty());

		try (Stream<java.nio.file.Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			// No file named evil.txt anywhere on storage means no entry was written outside the
			// book folder.
			assertFalse(files.anyMatch(p -> p.endsWith("evil.txt")));
		}
		assertFalse(book("classroom/index.html").exists());
		// The refused install also leaves no database row and shows the failure toast.
		assertFalse(new DatabaseAdapter(home).getAllEbook().containsKey("102"));
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertInstalled(AppDriver.cell(home, 1), false);
	}

	// ---- delete and update an installed copy ----

	@Test
	public void deleteRemovesInstalledCopy() throws Exception {
		home = AppDriver.startHome().get();
		// A null date records the book's own date, so the cell shows the stored set without
		// update.
		installOldCopy(null);
		assertInstalled(AppDriver.cell(home, 1), true);
		tap(1, R.id.delete_button);
		// Delete asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> true);

		assertFalse(book("classroom").exists());
		assertInstalled(AppDriver.cell(home, 1), false);
	}

	@Test
	public void updateReplacesCopyWithOtherDate() throws Exception {
		home = AppDriver.startHome().get();
		// A recorded date that differs from the book's makes update visible.
		EbookObject ebook = installOldCopy("Mon Jan 01 00:00:00 UTC 2024");
		assertEquals(View.VISIBLE, AppDriver.cell(home, 1).findViewById(R.id.update_button).getVisibility());
		tap(1, R.id.update_button);
		AppDriver.waitFor(HomeActivity._contentQueqeArray::isEmpty);

		assertArrayEquals(served("stocks/content/classroom/index.html"), book("classroom/index.html"));
		// After the update the row holds the book's current date text, so update is hidden again.
		assertEquals(ebook.getPublishedDate().toString(), new DatabaseAdapter(home).getAllEbook().get("102"));
		View cell = AppDriver.cell(home, 1);
		assertInstalled(cell, true);
		assertEquals(View.GONE, cell.findViewById(R.id.update_button).getVisibility());
	}

	// ---- helpers ----

	private void tap(int position, int button) {
		AppDriver.cell(home, position).findViewById(button).performClick();
	}

	private static File book(String path) {
		return AppDriver.storage(".TKApp/Ebook/" + path);
	}

	private static void assertInstalled(View view, boolean installed) {
		// Stored means read offline and delete are shown and download is hidden; not stored is the
		// reverse.
		int on = installed ? View.VISIBLE : View.GONE, off = installed ? View.GONE : View.VISIBLE;
		assertEquals(on, view.findViewById(R.id.read_offline_button).getVisibility());
		assertEquals(on, view.findViewById(R.id.delete_button).getVisibility());
		assertEquals(off, view.findViewById(R.id.download_button).getVisibility());
	}

	private static void assertArrayEquals(byte[] expected, File actual) throws Exception {
		org.junit.Assert.assertArrayEquals(expected, Files.readAllBytes(actual.toPath()));
	}

	private static byte[] served(String path) throws Exception {
		// The request goes through the proxy port, so the bytes come from the same server the app
		// downloads from.
		try (InputStream in = new URL("http://library.example/" + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The first bytes of the zip, as a cancelled download leaves them in the temp folder. */
	private static File partialTemp(byte[] zip, int length) throws Exception {
		// The same temp path the app downloads the archive to.
		File temp = AppDriver.storage(".TKApp/Ebook_Temp/classroom.zip");
		temp.getParentFile().mkdirs();
		Files.write(temp.toPath(), Arrays.copyOf(zip, length));
		return temp;
	}

	/** Book 102 unpacked with stand-in pages and its DB row; a null date records the book's own. */
	private EbookObject installOldCopy(String date) throws Exception {
		// The second book in the list is book 102, in folder classroom.
		EbookObject ebook = HomeActivity._tempEbookList.get(1);
		assertEquals(102, ebook.getId());
		book("classroom").mkdirs();
		Files.write(book("classroom/index.html").toPath(), "old copy".getBytes());
		DatabaseAdapter db = new DatabaseAdapter(home);
		db.insertEbook(102, "classroom", date != null ? date : ebook.getPublishedDate().toString());
		// Cells read this static map, so it is reloaded from the database and the grid is redrawn
		// before checking.
		HomeActivity._downloadedEbookList = db.getAllEbook();
		HomeActivity._adapter.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		return ebook;
	}
}
