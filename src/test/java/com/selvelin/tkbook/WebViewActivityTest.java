/*
 * Robolectric tests for the book reader, WebViewActivity. Each test opens a book from a
 * home-screen cell or the detail screen, then checks the URLs loaded into the page web view and
 * the controller web view. The bridge calls on the jscall interface are checked both ways between
 * the two views. Other tests cover sound, popups, loading state, orientation layout, the loading
 * time-out, missing network, pausing, and the grid's cover loading. The Recording shadow stands in
 * for Robolectric's WebView shadow. Helpers drain the main looper after each bridge call and
 * before reading a last URL, so queued work is done before asserting.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.selvelin.tkbook.component.WebViewControllerAdapter;
import com.selvelin.tkbook.util.image.ImageLoader;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.Recording.class)
public class WebViewActivityTest {
	/**
	 * This is the stream whose volume the sound tests set and whose level the reader reports.
	 */
	static final int MUSIC = AudioManager.STREAM_MUSIC;
	static final String CONTENT = "http://library.example/stocks/content/";
	static final int BLUE = 0xff3366aa, RED = 0xffaa5533; // cover_101.png, cover_102.png

	/** Robolectric's WebView keeping every loadUrl, since a message followed by another hides it. */
	@Implements(WebView.class)
	public static class Recording extends ShadowWebView {
		/**
		 * Every URL passed to loadUrl, in order. getLastLoadedUrl only gives the newest one.
		 */
		final List<String> loads = new ArrayList<>();
		/**
		 * The thread that last called stopLoading. The time-out test checks that it is the test's
		 * own thread.
		 */
		Thread stoppedOn;

		@Implementation
		protected void loadUrl(String url) {
			loads.add(url);
			super.loadUrl(url);
		}

		@Implementation
		protected void stopLoading() {
			stoppedOn = Thread.currentThread();
		}
	}

	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
		// Clears the kill records so that the pause test's wasKilled sees only its own test.
		ShadowProcess.clearKilledProcesses();
	}

	static Intent started(Activity from) {
		// Fails with "nothing started" rather than a later NullPointerException.
		// getNextStartedActivity removes the intent it returns, so each started intent can be
		// taken only once.
		return Objects.requireNonNull(shadowOf(from).getNextStartedActivity(), "nothing started");
	}

	static Intent click(HomeActivity home, int position, int button) {
		AppDriver.cell(home, position).findViewById(button).performClick();
		return started(home);
	}

	/**
	 * Checks that the intent targets the reader, then runs it through setup, which goes up to a
	 * resumed, visible activity.
	 */
	static ActivityController<WebViewActivity> reader(Intent intent) {
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
	}

	static Intent seaTales() {
		// Tapping the first cell's thumbnail opens Sea Tales online.
		return click(AppDriver.startHome().get(), 0, R.id.grid_view_thumbnail_image_view);
	}

	static WebView page(Activity reader) {
		return reader.findViewById(R.id.web_view);
	}

	/**
	 * When there is a controller, it is the layout's last child and a WebViewControllerAdapter.
	 * Otherwise this gives null, as for books without one.
	 */
	static WebView controller(Activity reader) {
		ViewGroup layout = reader.findViewById(R.id.web_view_layout);
		View last = layout.getChildAt(layout.getChildCount() - 1);
		return last instanceof WebViewControllerAdapter ? (WebView) last : null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String last(WebView view) {
		idle();
		return shadowOf(view).getLastLoadedUrl();
	}

	/** What the book's JavaScript does: jscall.name(args) on that web view's bridge. */
	static void js(WebView view, String name, Object... args) throws Exception {
		// Calls the first public method of the jscall object whose name and argument count match.
		// Two overloads with the same count would be chosen in getMethods order.
		Object bridge = shadowOf(view).getJavascriptInterface("jscall");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				idle();
				return;
			}
		}
		fail("no bridge method " + name);
	}

	/** Calls jscall.name(args) on one web view and expects the reader to answer the other with expected. */
	static void relay(WebView from, String name, WebView to, String expected, Object... args) throws Exception {
		js(from, name, args);
		assertEquals(expected, last(to));
	}

	/** The controller's size in pixels: Ebook worked it out for the screen when the list was fetched. */
	static int ceil(Intent intent, String extra) {
		// Rounds the float extra up; for example, 120.3 becomes 121 to compare with the integer
		// layout size. An absent extra reads as 0 and fails the check.
		int size = (int) Math.ceil(intent.getFloatExtra(extra, 0));
		assertTrue(size > 0);
		return size;
	}

	/**
	 * The page must load CONTENT + folder + "/". Only sea_tales has a controller. It comes with a
	 * visible nav layout, pinned to the bottom, full width, and as high as the rounded portrait
	 * size.
	 */
	static void assertOpens(Intent intent, String folder) {
		WebViewActivity reader = reader(intent).get();
		assertEquals(CONTENT + folder + "/", last(page(reader)));
		WebView controller = controller(reader);
		boolean seaTales = folder.equals("sea_tales");
		assertEquals(seaTales ? View.VISIBLE : View.GONE, reader.findViewById(R.id.nav_layout).getVisibility());
		if (!seaTales) {
			assertNull(controller);
			return;
		}
		assertEquals(CONTENT + "sea_tales/control.html", last(controller));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controller.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(ceil(intent, "controllerSizePortrait"), lp.height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
	}

	/**
	 * Every way into a book must open the same online folder: the grid thumbnail, the grid
	 * read-online button, the detail screen's button, and the shelf view's thumbnail and
	 * read-online button.
	 */
	@Test
	public void readOnlineFromGridShelfAndDetailOpensTheBook() {
		HomeActivity home = AppDriver.startHome().get();
		assertOpens(click(home, 0, R.id.grid_view_thumbnail_image_view), "sea_tales");
		assertOpens(click(home, 1, R.id.read_online_button), "classroom");
		// The read-more intent builds EbookDetailActivity directly. The intent from that screen's
		// read-online button is then taken from the detail activity.
		Activity detail = Robolectric.buildActivity(EbookDetailActivity.class, click(home, 0, R.id.read_more_button)).setup().get();
		detail.findViewById(R.id.read_online_button).performClick();
		assertOpens(started(detail), "sea_tales");
		home.findViewById(R.id.shelves_view_button).performClick();
		assertOpens(click(home, 1, R.id.grid_view_thumbnail_image_view), "classroom");
		assertOpens(click(home, 0, R.id.read_online_button), "sea_tales");
	}

	@Test
	public void readOfflineOpensTheInstalledCopy() throws Exception {
		// With index.html and control.html present under .TKApp/Ebook/sea_tales, the first cell
		// shows the offline button.
		File book = AppDriver.storage(".TKApp/Ebook/sea_tales");
		book.mkdirs();
		new File(book, "index.html").createNewFile();
		new File(book, "control.html").createNewFile();
		HomeActivity home = AppDriver.startHome().get();
		assertEquals(View.VISIBLE, AppDriver.cell(home, 0).findViewById(R.id.read_offline_button).getVisibility());

		WebViewActivity reader = reader(click(home, 0, R.id.read_offline_button)).get();
		// An offline book loads index.html and control.html from its storage folder through a file
		// URL, instead of from the server folder.
		String root = "file:///" + book.getPath();
		assertEquals(root + "/index.html", last(page(reader)));
		assertEquals(root + "/control.html", last(controller(reader)));
	}

	@Test
	public void bridgeRelaysBetweenPageAndController() throws Exception {
		WebViewActivity reader = reader(seaTales()).get();
		WebView page = page(reader), controller = controller(reader);
		// Controller calls reach the page as javascript: URLs. Calls that carry an argument end
		// with a trailing space, while calls with no argument do not.
		relay(controller, "nextPage", page, "javascript:nextPage()");
		relay(controller, "backPage", page, "javascript:backPage()");
		relay(controller, "gotoPageByIndex", page, "javascript:gotoPageByIndex(3) ", 3);
		// Worked example: {"a":"it's"} arrives as contentCmdResponder('{\"a\":\"it\'s\"}'). Double
		// quotes and the apostrophe get a backslash so the text stays inside the single-quoted
		// JavaScript string.
		relay(controller, "controlCmdSender", page, "javascript:contentCmdResponder('{\\\"a\\\":\\\"it\\'s\\\"}') ", "{\"a\":\"it's\"}");

		// In the other direction, page calls reach the controller the same way.
		relay(page, "contentCmdSender", controller, "javascript:controlCmdResponder('{\\\"b\\\":1}') ", "{\"b\":1}");
		relay(page, "syncControl", controller, "javascript:syncControl(2) ", 2);
		AudioManager audio = reader.getSystemService(AudioManager.class);
		audio.setStreamVolume(MUSIC, 9, 0);
		// The answer is the music stream's volume over its maximum as a float. The maximum is read
		// from AudioManager rather than assumed.
		relay(controller, "requestVolumeApp", controller, "javascript:responseVolumeApp(" + 9f / audio.getStreamMaxVolume(MUSIC) + ") ");
	}

	@Test
	public void bridgeDrivesPopupLoadingSoundOrientationVersionAndExit() throws Exception {
		WebViewActivity reader = reader(seaTales()).get();
		WebView page = page(reader), controller = controller(reader);
		// The popup path is taken relative to the book. The image arrives asynchronously, hence
		// the waitFor.
		js(page, "showPopupImage", "img/popup.png", "Unscaled");
		assertEquals(View.VISIBLE, reader.findViewById(R.id.popup_layout).getVisibility());
		ImageView popup = reader.findViewById(R.id.popup_image_view);
		AppDriver.waitFor(() -> popup.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) popup.getDrawable()).getBitmap().getWidth() == 40); // img/popup.png is 40x30
		js(page, "showLoadingContent");
		assertEquals(View.VISIBLE, reader.findViewById(R.id.loading_layout).getVisibility());
		js(page, "hideLoadingContent");
		assertEquals(View.GONE, reader.findViewById(R.id.loading_layout).getVisibility());

		AudioManager audio = reader.getSystemService(AudioManager.class);
		audio.setStreamVolume(MUSIC, 5, 0); // Robolectric does not raise from 0
		// String.format with 0f gives "0.0", so muted is onSoundChange('{\"volume\":\"0.0\"}').
		String sound = "javascript:onSoundChange('{\\\"volume\\\":\\\"%s\\\"}')", muted = String.format(sound, 0f);
		String six = String.format(sound, 6f / audio.getStreamMaxVolume(MUSIC));
		// Volume up moves the stream from 5 to 6, and the page hears 6 over the maximum.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(MUSIC));
		assertEquals(six, last(page));
		// Muting sets the stream to 0 and tells both views. Unmuting brings back the 6 from before
		// the mute and tells the controller.
		js(controller, "muteSound");
		assertEquals(0, audio.getStreamVolume(MUSIC));
		assertEquals(muted, last(page));
		assertEquals(muted, last(controller));
		js(controller, "unMuteSound");
		assertEquals(6, audio.getStreamVolume(MUSIC));
		assertEquals(six, last(controller));

		// In portrait the reader answers 'p', and the app version comes back as '1.0'.
		relay(page, "getOrientationFromDevice", page, "javascript:_onOrientationChange('p')");
		relay(page, "getAppVersion", page, "javascript:setAppVersion('1.0') ");
		// exitPage finishes the reader.
		js(page, "exitPage");
		assertTrue(reader.isFinishing());
	}

	/**
	 * Reads a private MediaPlayer field by name, so these tests depend on the field names
	 * playerSoundEffectLOOP, playerSoundEffectCH1 and playerSoundEffectCH2.
	 */
	static MediaPlayer player(WebViewActivity reader, String channel) throws Exception {
		java.lang.reflect.Field field = WebViewActivity.class.getDeclaredField(channel);
		field.setAccessible(true);
		return (MediaPlayer) field.get(reader);
	}

	@Test
	public void soundEffectsLoopPauseAndAllStop() throws Exception {
		WebViewActivity reader = reader(seaTales()).get();
		WebView page = page(reader);
		// Robolectric's player needs media info registered for a data source before it can be
		// prepared. Here the book's wave.mp3 gets a 1000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CONTENT + "sea_tales/wave.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		js(page, "playSoundEffect", "wave.mp3", "LOOP");
		MediaPlayer loop = player(reader, "playerSoundEffectLOOP");
		assertTrue(loop.isPlaying());
		// OFF pauses the looping effect and ON resumes it; the file name is not used for these
		// two.
		js(page, "playSoundEffect", "", "OFF");
		assertFalse(loop.isPlaying());
		js(page, "playSoundEffect", "", "ON");
		assertTrue(loop.isPlaying());

		js(page, "playSoundEffect", "wave.mp3", "CH1");
		MediaPlayer ch1 = player(reader, "playerSoundEffectCH1");
		assertTrue(ch1.isPlaying());
		// STOP_ALL_EFFECT releases every effect player, which leaves them in the END state, and
		// sets all three fields to null.
		js(page, "playSoundEffect", "wave.mp3", "STOP_ALL_EFFECT");
		for (MediaPlayer stopped : new MediaPlayer[] {ch1, loop}) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
		}
		for (String channel : new String[] {"playerSoundEffectCH1", "playerSoundEffectCH2", "playerSoundEffectLOOP"}) {
			assertNull(player(reader, channel));
		}
	}

	@Test
	public void aPageStillLoadingAfterTheTimeOutIsStoppedWithTheDialog() throws Exception {
		WebViewActivity reader = reader(seaTales()).get();
		WebView page = page(reader);
		// Marks the page as loading by calling the client's onPageStarted, as the web view itself
		// would.
		shadowOf(page).getWebViewClient().onPageStarted(page, CONTENT + "sea_tales/", null);
		// LoadURLTimeoutTask is a private inner class whose constructor takes the reader. It is
		// built by reflection and run on a separate thread.
		java.lang.reflect.Constructor<?> task = Class.forName(WebViewActivity.class.getName() + "$LoadURLTimeoutTask")
				.getDeclaredConstructor(WebViewActivity.class);
		task.setAccessible(true);
		Thread timer = new Thread((Runnable) task.newInstance(reader)); // as the Timer's own thread runs it
		timer.start();
		timer.join();
		idle();
		// The stop happens on the main thread once the looper is drained, not on the timer's
		// thread, and a dialog is shown.
		assertEquals(Thread.currentThread(), ((Recording) Shadow.extract(page)).stoppedOn);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void rotatingToLandscapeMovesTheControllerRight() {
		Intent intent = seaTales();
		ActivityController<WebViewActivity> reader = reader(intent);
		// After rotating: the controller is aligned right, as wide as the rounded landscape size
		// and full height. The page gets that width as its right margin, and both views receive
		// _onOrientationChange('l').
		RuntimeEnvironment.setQualifiers("+land");
		reader.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

		WebView page = page(reader.get()), controller = controller(reader.get());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controller.getLayoutParams();
		int width = ceil(intent, "controllerSizeLandscape");
		assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(width, lp.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
		assertEquals(width, ((RelativeLayout.LayoutParams) page.getLayoutParams()).rightMargin);
		for (WebView view : new WebView[] {page, controller}) {
			List<String> loads = ((Recording) Shadow.extract(view)).loads;
			assertTrue(loads.toString(), loads.contains("javascript:_onOrientationChange('l')"));
		}
	}

	@Test
	public void withoutNetworkAnOnlineBookShowsTheDialogAndLoadsNothing() {
		Intent intent = click(AppDriver.startHome().get(), 1, R.id.read_online_button);
		// The network is cut after the intent exists but before the reader starts. The reader
		// shows the "No internet connection" dialog and loads nothing, so the last URL is null.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		WebViewActivity reader = reader(intent).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No internet connection", shadowOf(dialog).getTitle().toString());
		assertNull(last(page(reader)));
	}

	@Test
	public void pausingTheReaderReopensItsPageButLeavingByBackDoesNot() throws Exception {
		ActivityController<WebViewActivity> reader = reader(seaTales());
		page(reader.get()).loadUrl(CONTENT + "sea_tales/page2.html"); // as the book's own navigation does
		// Pausing while reading kills the process. The next home start then reopens the reader
		// with the page URL in the "url" extra.
		reader.pause();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		Intent reopened = started(AppDriver.startHome().get());
		assertEquals(CONTENT + "sea_tales/page2.html", reopened.getStringExtra("url"));
		ActivityController<WebViewActivity> again = reader(reopened);
		assertEquals(CONTENT + "sea_tales/page2.html", last(page(again.get())));
		js(page(again.get()), "showPopupImage", "img/popup.png", "Unscaled"); // the book's folder, not the page
		ImageView popup = again.get().findViewById(R.id.popup_image_view);
		AppDriver.waitFor(() -> popup.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) popup.getDrawable()).getBitmap().getWidth() == 40);
		// Leaving with back does not kill the process, and the next home start opens nothing.
		again.get().onBackPressed();
		again.pause().stop().destroy();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(shadowOf(AppDriver.startHome().get()).getNextStartedActivity());
	}

	/**
	 * Returns the centre pixel (30, 40) of a cell's cover when it is a 60x80 bitmap, and 0
	 * otherwise. 0 matches neither BLUE nor RED.
	 */
	static int colour(View cell) {
		ImageView thumb = cell.findViewById(R.id.grid_view_thumbnail_image_view);
		if (!(thumb.getDrawable() instanceof BitmapDrawable)) return 0;
		android.graphics.Bitmap cover = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		return cover.getWidth() == 60 && cover.getHeight() == 80 ? cover.getPixel(30, 40) : 0;
	}

	@Test
	public void gridCellsShowTheServedCoverAndARecycledCellEndsWithItsOwn() throws Exception {
		HomeActivity home = AppDriver.startHome().get();
		GridView grid = home.findViewById(R.id.ebook_grid_view);
		// Covers arrive asynchronously, so the test waits until both cells show their own colour.
		AppDriver.waitFor(() -> colour(AppDriver.cell(home, 0)) == BLUE && colour(AppDriver.cell(home, 1)) == RED);

		// Replacing the static loader makes the following getView calls fetch covers again.
		HomeActivity._imageLoader = new ImageLoader(home); // as after a restart: no cover in memory
		ArrayAdapter<?> adapter = HomeActivity._adapter;
		View other = adapter.getView(1, null, grid);
		AppDriver.waitFor(() -> colour(other) == RED);
		// The cell is bound to 0, then rebound to 1 before cover 0 arrives. Once BLUE shows
		// elsewhere, the sleep and idle let any late delivery for 0 land, and the cell must still
		// end RED.
		View cell = adapter.getView(0, null, grid);
		adapter.getView(1, cell, grid); // re-bound while 101's cover is on its way
		AppDriver.waitFor(() -> colour(adapter.getView(0, null, grid)) == BLUE); // it came
		Thread.sleep(50);
		idle();
		assertEquals(RED, colour(cell));

		// Now that cover 0 has arrived, binding to 0 shows BLUE without waiting. Rebinding to 1
		// shows RED after the looper is drained.
		adapter.getView(0, cell, grid);
		assertEquals(BLUE, colour(cell));
		adapter.getView(1, cell, grid); // re-bound after it arrived
		idle();
		assertEquals(RED, colour(cell));
	}
}
