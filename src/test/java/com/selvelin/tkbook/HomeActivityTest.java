/*
 * Robolectric tests for the home screen. Each test starts HomeActivity through AppDriver and
 * checks three things: the books held by the static HomeActivity._adapter, the texts and button
 * visibility of individual cells, and the cache file written to storage. Tests also switch the
 * shadowed ConnectivityManager off and on, deliver a result from the category screen, switch
 * between grid and shelf views, and open the About screen in both orientations. Because _adapter
 * is static, every assertion on it reads whatever the most recently started or refreshed activity
 * assigned.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvelin.tkbook.resource.EbookObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.Locale;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Runs before every test method. The later tests count on the state AppDriver.resetApp leaves,
	 * such as the cache file and the default grid view.
	 */
	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
	}

	/**
	 * The cast assumes the title view in every cell layout is a TextView. A layout change there
	 * shows up as a ClassCastException rather than a failed assertion.
	 */
	private static String title(View cell) {
		return ((TextView) cell.findViewById(R.id.grid_view_title_text_view)).getText().toString();
	}

	/**
	 * After this, getActiveNetworkInfo on the shadow returns null, which is the no-connection case
	 * the offline test needs.
	 */
	private static void goOffline() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@Test
	public void startShowsTheCatalogueAndCachesIt() throws Exception {
		Locale.setDefault(Locale.GERMANY); // sizes format with a decimal comma
		HomeActivity home = AppDriver.startHome().get();

		// Three books are served, and the grid view adds no padding cells. The shelf test further
		// down expects a count of four for the same three books.
		assertEquals(3, HomeActivity._adapter.getCount());
		View cell = AppDriver.cell(home, 0);
		assertEquals("Sea Tales", title(cell));
		assertEquals("A small boat, a lighthouse and a storm at sea.", ((TextView) cell.findViewById(R.id.grid_view_detail_text_view)).getText().toString());
		assertEquals("0 MB", ((TextView) cell.findViewById(R.id.progress_size_text_view)).getText().toString());
		assertEquals("1", ((TextView) AppDriver.cell(home, 1).findViewById(R.id.sum_like_text_view)).getText().toString());
		// A book that is not on storage offers online reading and download but not offline
		// reading. WebViewActivityTest covers the opposite case by creating the book folder first.
		assertEquals(View.VISIBLE, cell.findViewById(R.id.read_online_button).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.download_button).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.read_offline_button).getVisibility());
		// The information message stays hidden while the list has books.
		assertEquals(View.GONE, home.findViewById(R.id.information_layout).getVisibility());
		// The catalogue fetched at start is written to .TKApp/cache.txt under AppDriver's storage
		// root and read back here as UTF-8. The offline test depends on this file existing.
		String cache = new String(Files.readAllBytes(AppDriver.storage(".TKApp/cache.txt").toPath()), "UTF-8");
		assertTrue(cache.contains("Counting Apples"));
	}

	@Test
	public void offlineStartShowsTheCachedListOrTheMessageUntilARefresh() throws Exception {
		// This first, online start writes the cache that the offline start below reads.
		AppDriver.startHome();
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The online network info is kept so it can be put back before the refresh at the end.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		goOffline();

		// With no network, the list comes from the cache with the same count and order as the
		// online start.
		HomeActivity offline = AppDriver.startHome().get();
		assertEquals(3, HomeActivity._adapter.getCount());
		assertEquals("Counting Apples", title(AppDriver.cell(offline, 1)));

		// With the cache deleted and still no network, the list is empty and the information
		// message is shown instead.
		assertTrue(AppDriver.storage(".TKApp/cache.txt").delete());
		HomeActivity empty = AppDriver.startHome().get();
		assertEquals(0, HomeActivity._adapter.getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.information_layout).getVisibility());

		// The network is restored before refresh is clicked. The refresh finishes asynchronously,
		// so the test waits until the progress bar is no longer VISIBLE before counting.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		empty.findViewById(R.id.refresh_button).performClick();
		AppDriver.waitFor(() -> empty.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertEquals(3, HomeActivity._adapter.getCount());
		assertEquals(View.GONE, empty.findViewById(R.id.information_layout).getVisibility());
	}

	@Test
	public void refreshKeepsTheCategoryFilter() throws Exception {
		HomeActivity home = AppDriver.startHome().get();
		// This stands in for the category screen's answer: category id 2 and a one-item id list.
		// It narrows the three books to two.
		Intent filter = new Intent().putExtra("categoryId", 2)
				.putIntegerArrayListExtra("categoryIdList", new java.util.ArrayList<Integer>(java.util.Arrays.asList(2)));
		// The menu button starts the category screen for a result. Its intent is taken so the
		// filter can be delivered back as that request's RESULT_OK.
		home.findViewById(R.id.menu_button).performClick();
		Intent categories = shadowOf(home).getNextStartedActivityForResult().intent;
		shadowOf(home).receiveResult(categories, android.app.Activity.RESULT_OK, filter);
		AppDriver.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
		assertEquals(2, HomeActivity._adapter.getCount());

		// The refresh must reuse the chosen filter, so the count stays at two and the order is
		// unchanged.
		home.findViewById(R.id.refresh_button).performClick();
		AppDriver.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);

		assertEquals(2, HomeActivity._adapter.getCount());
		assertEquals("Counting Apples", title(AppDriver.cell(home, 0)));
		assertEquals("The Long Road, Part One", title(AppDriver.cell(home, 1)));
	}

	/**
	 * On an xlarge portrait screen, the shelf view pads the last row with an empty EbookObject, so
	 * three books become four cells. Positions 0, 1 and 3 get the left, centre and right
	 * backgrounds, which fits a row four wide. The padding cell's content is INVISIBLE rather than
	 * GONE, so it still takes its place.
	 */
	@Test
	@Config(qualifiers = "xlarge-port-mdpi")
	public void shelvesPadTheLastRowAndPickBackgroundsByColumn() throws Exception {
		HomeActivity home = AppDriver.startHome().get();
		home.findViewById(R.id.shelves_view_button).performClick();

		assertTrue(home.findViewById(R.id.shelves_view_button).isSelected());
		assertEquals(4, HomeActivity._adapter.getCount());
		assertTrue(((EbookObject) HomeActivity._adapter.getItem(3)).isEmpty());
		assertEquals(View.INVISIBLE, AppDriver.cell(home, 3).findViewById(R.id.grid_view_content).getVisibility());
		assertEquals(R.drawable.shelves_bg_left, shelfBackground(home, 0));
		assertEquals(R.drawable.shelves_bg_center, shelfBackground(home, 1));
		assertEquals(R.drawable.shelves_bg_right, shelfBackground(home, 3));

		// Switching back to the grid drops the padding cell, and grid cells carry the read-more
		// button.
		home.findViewById(R.id.grid_view_button).performClick();
		assertEquals(3, HomeActivity._adapter.getCount());
		assertTrue(AppDriver.cell(home, 0).findViewById(R.id.read_more_button) != null);
	}

	/**
	 * Returns the resource id the cell's shelf background was created from, read through the
	 * drawable's shadow, so backgrounds can be compared as ids.
	 */
	private static int shelfBackground(HomeActivity home, int position) {
		Drawable drawable = ((ImageView) AppDriver.cell(home, position).findViewById(R.id.shelves_bg_image_view)).getDrawable();
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * The header title starts AboutActivity. The test builds that activity from the started
	 * intent, then rotates it; the body view changes from a ScrollView in portrait to a
	 * LinearLayout in landscape.
	 */
	@Test
	public void headerTitleOpensAboutInPortraitAndLandscape() throws Exception {
		HomeActivity home = AppDriver.startHome().get();
		home.findViewById(R.id.header_title).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, started).setup();
		assertTrue(aboutBody(about.get()) instanceof ScrollView);

		// The leading + adds land to the current qualifiers. configurationChange then hands the
		// new configuration to the running About activity.
		RuntimeEnvironment.setQualifiers("+land");
		about.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(aboutBody(about.get()) instanceof android.widget.LinearLayout);
		assertEquals("About", ((TextView) about.get().findViewById(R.id.text_header_title)).getText().toString());
	}

	/**
	 * Takes the second child of the activity's root layout, so it depends on the About layouts
	 * keeping that child order in both orientations.
	 */
	private static View aboutBody(AboutActivity about) {
		ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}
}
