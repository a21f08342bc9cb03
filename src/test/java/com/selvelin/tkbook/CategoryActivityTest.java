/*
 * Opens the category screen the way the home menu does, then walks through it. Tapping a category
 * with children shows them under its name, and back returns to the top level. A leaf or view all
 * sends a result that refilters the home grid. The result is carried by hand from the category
 * activity's shadow to the home activity, because the test builds the two separately.
 */
package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	private HomeActivity _home;
	private Intent _categoryIntent;
	private CategoryActivity _categories;

	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
		_home = AppDriver.startHome().get();
		_home.findViewById(R.id.menu_button).performClick();
		// The menu starts the category screen for a result; the same intent is used again later to
		// deliver that result back.
		_categoryIntent = shadowOf(_home).getNextStartedActivityForResult().intent;
		_categories = Robolectric.buildActivity(CategoryActivity.class, _categoryIntent).setup().get();
	}

	private ListView list() {
		return (ListView) _categories.findViewById(R.id.category_list_view);
	}

	private String name(int position) {
		return ((TextView) AppDriver.row(list(), position).findViewById(R.id.category_name_text_view)).getText().toString();
	}

	private void tap(int position) {
		// performItemClick needs the row view, so the list is laid out first; both the position
		// and the id are the row index.
		list().performItemClick(AppDriver.row(list(), position), position, position);
	}

	private void returnResultHome() {
		ShadowActivity shadow = shadowOf(_categories);
		// Robolectric does not pass results between activities that were built separately, so the
		// recorded result code and intent are handed to the home activity here.
		shadowOf(_home).receiveResult(_categoryIntent, shadow.getResultCode(), shadow.getResultIntent());
		// The home screen reloads its grid on the result, so the test waits for the progress bar
		// as it does at start-up.
		AppDriver.waitFor(() -> _home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aCategoryWithChildrenOpensThemAndBackReturns() {
		// The first top-level category has children 1 and 2, which is why its row shows the
		// pointer and the second row does not.
		assertEquals(java.util.Arrays.asList(1, 2), HomeActivity._categoryList.get(0).getChildIdList());
		assertEquals(2, list().getCount());
		assertEquals("Stories", name(0));
		assertEquals(View.VISIBLE, AppDriver.row(list(), 0).findViewById(R.id.pointer_image_view).getVisibility());
		assertEquals(View.GONE, AppDriver.row(list(), 1).findViewById(R.id.pointer_image_view).getVisibility());

		tap(0);
		assertEquals("Stories", ((TextView) _categories.findViewById(R.id.text_header_title)).getText().toString());
		assertEquals(View.VISIBLE, _categories.findViewById(R.id.back_button).getVisibility());
		assertEquals("Sea Stories", name(0));
		assertEquals("Poems", name(1));

		// Back restores the top level: the header reads Category again and the second row is
		// Learning.
		_categories.findViewById(R.id.back_button).performClick();
		assertEquals("Category", ((TextView) _categories.findViewById(R.id.text_header_title)).getText().toString());
		assertEquals(View.GONE, _categories.findViewById(R.id.back_button).getVisibility());
		assertEquals("Learning", name(1));
	}

	@Test
	public void aLeafFiltersTheHomeGridAndViewAllRestoresIt() {
		// The first tap opens Stories; the second picks its leaf Sea Stories, which finishes the
		// screen with RESULT_OK.
		tap(0);
		tap(0);
		assertEquals(Activity.RESULT_OK, shadowOf(_categories).getResultCode());
		returnResultHome();
		// Only Sea Tales belongs to that leaf; view all later brings back all three books.
		assertEquals(1, HomeActivity._adapter.getCount());
		assertEquals("Sea Tales", ((TextView) AppDriver.cell(_home, 0).findViewById(R.id.grid_view_title_text_view)).getText().toString());

		_home.findViewById(R.id.menu_button).performClick();
		_categoryIntent = shadowOf(_home).getNextStartedActivityForResult().intent;
		_categories = Robolectric.buildActivity(CategoryActivity.class, _categoryIntent).setup().get();
		_categories.findViewById(R.id.view_all_button).performClick();
		returnResultHome();
		assertEquals(3, HomeActivity._adapter.getCount());
	}

	@Test
	public void aLeafWithNoBooksShowsTheMessage() {
		// Poems, the second child, has no books, so the grid is empty and the information layout
		// shows.
		tap(0);
		tap(1);
		returnResultHome();
		assertEquals(0, HomeActivity._adapter.getCount());
		assertEquals(View.VISIBLE, _home.findViewById(R.id.information_layout).getVisibility());
	}
}
