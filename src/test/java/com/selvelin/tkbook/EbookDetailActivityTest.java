/*
 * Checks the detail screen and the like flow against the local server. The first test covers the
 * detail screen's fields and buttons, including after the activity is recreated. Others cover a
 * like from a grid cell and from the detail screen, which signs in first and raises the count by
 * one, and a like that cannot be sent and changes nothing. Each like test refreshes the home list
 * afterwards to show that the liked state survives a reload rather than living only in the views.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.ServerSocket;

import com.facebook.Request;
import com.selvelin.tkbook.facebook.FacebookConnector;
import com.selvelin.tkbook.resource.SharedVariable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
public class EbookDetailActivityTest {

	/**
	 * Started fresh before each test, so every detail screen is opened from a loaded home grid.
	 */
	private HomeActivity _home;

	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
		_home = AppDriver.startHome().get();
	}

	private EbookDetailActivity openDetail(int position) {
		// Read more starts the detail activity with an intent; Robolectric only records that
		// intent, so the activity is built from it here.
		AppDriver.cell(_home, position).findViewById(R.id.read_more_button).performClick();
		Intent started = shadowOf(_home).getNextStartedActivity();
		return Robolectric.buildActivity(EbookDetailActivity.class, started).setup().get();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertLiked(ImageButton like) {
		// A liked button is disabled and shows the liked drawable; the shadow reports which
		// resource the drawable was created from.
		assertFalse(like.isEnabled());
		assertEquals(R.drawable.facebook_liked_button, shadowOf(like.getDrawable()).getCreatedFromResId());
	}

	private void refresh() {
		_home.findViewById(R.id.refresh_button).performClick();
		AppDriver.waitFor(() -> _home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	@Test
	public void readMoreShowsTheBookAndCloses() {
		AppDriver.cell(_home, 1).findViewById(R.id.read_more_button).performClick();
		ActivityController<EbookDetailActivity> controller = Robolectric.buildActivity(EbookDetailActivity.class,
				shadowOf(_home).getNextStartedActivity()).setup();
		controller.recreate(); // as after the system ended the app in the background
		EbookDetailActivity detail = controller.get();
		View root = detail.findViewById(android.R.id.content);

		assertEquals("Counting Apples", text(root, R.id.title_text_view));
		assertEquals("Count the apples in the basket, one page at a time.", text(root, R.id.detail_text_view));
		// The size, the like count and the not-stored buttons are all still filled after
		// recreation.
		assertEquals("0 MB", text(root, R.id.progress_size_text_view));
		assertEquals("1", text(root, R.id.sum_like_text_view));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.read_online_button).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.download_button).getVisibility());
		assertTrue(detail.findViewById(R.id.like_button).isEnabled());

		detail.findViewById(R.id.close_button).performClick();
		// Close finishes the activity instead of starting another one.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void likeFromAGridCellSignsInAndComesBackLiked() {
		View cell = AppDriver.cell(_home, 0);
		// The starting count is read from the cell, so the test does not rely on the server's
		// initial number of likes.
		int before = Integer.parseInt(text(cell, R.id.sum_like_text_view));

		cell.findViewById(R.id.like_button).performClick();
		// The like runs in the background after sign-in; the test waits until the cell's count
		// text changes.
		AppDriver.waitFor(() -> !text(cell, R.id.sum_like_text_view).equals(String.valueOf(before)));

		assertEquals(String.valueOf(before + 1), text(cell, R.id.sum_like_text_view));
		assertLiked((ImageButton) cell.findViewById(R.id.like_button));
		// Sign-in stores the user id in the default shared preferences under facebook_id.
		assertEquals(Request.STAND_IN_USER_ID, PreferenceManager.getDefaultSharedPreferences(_home).getString("facebook_id", ""));

		// After a refresh the reloaded grid still shows liked and the raised count, so both came
		// back with the list.
		refresh();
		assertLiked((ImageButton) AppDriver.cell(_home, 0).findViewById(R.id.like_button));
		assertEquals(String.valueOf(before + 1), text(AppDriver.cell(_home, 0), R.id.sum_like_text_view));
	}

	@Test
	public void likeFromTheDetailScreenAndALikedBookOpensLiked() {
		// The third book is used here, apart from the first book used by the grid-cell test.
		EbookDetailActivity detail = openDetail(2);
		View root = detail.findViewById(android.R.id.content);
		int before = Integer.parseInt(text(root, R.id.sum_like_text_view));

		detail.findViewById(R.id.like_button).performClick();
		AppDriver.waitFor(() -> !text(root, R.id.sum_like_text_view).equals(String.valueOf(before)));

		assertEquals(String.valueOf(before + 1), text(root, R.id.sum_like_text_view));
		assertLiked((ImageButton) detail.findViewById(R.id.like_button));

		refresh();
		// A newly opened detail screen for the same book starts out liked.
		EbookDetailActivity again = openDetail(2);
		assertLiked((ImageButton) again.findViewById(R.id.like_button));
		assertEquals(String.valueOf(before + 1), text(again.findViewById(android.R.id.content), R.id.sum_like_text_view));
	}

	@Test
	public void signInStoresTheUserAndALikeThatCannotBeSentChangesNothing() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the connector's task runs at once
		new FacebookConnector(_home, "app", SharedVariable.FACEBOOK_PERMISSION).login();
		assertEquals(Request.STAND_IN_USER_ID, PreferenceManager.getDefaultSharedPreferences(_home).getString("facebook_id", ""));

		View cell = AppDriver.cell(_home, 0);
		String before = text(cell, R.id.sum_like_text_view), port = System.getProperty("http.proxyPort");
		// Binding a socket and closing it yields a port that nothing listens on, so the like
		// request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			cell.findViewById(R.id.like_button).performClick();
			// One looper pass runs the UI work of the failed attempt.
			AppDriver.waitFor(() -> true);
		} finally {
			// The shared proxy port is restored even if the click throws.
			System.setProperty("http.proxyPort", port);
		}
		// A like that could not be sent leaves the count as it was.
		assertEquals(before, text(cell, R.id.sum_like_text_view));
	}
}
