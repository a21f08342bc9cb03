/*
 * Runs as a JUnit test only to print the home screen to standard output. It prints the header
 * title and the information message if that is visible. Then, for every adapter position, it
 * prints the cell's title, detail, size and likes, and the entry names of its visible buttons.
 */
package com.selvelin.tkbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import th.or.evtetix.tkapp.R;

/**
 * Starts the app: `mvn test -Dtest=StartApp` launches HomeActivity (the manifest's launcher)
 * against the library replacement and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * These are the buttons whose visibility is reported. Every id must exist in each cell's
	 * layout, or findViewById returns null and getVisibility throws.
	 */
	private static final int[] BUTTONS = {R.id.read_more_button, R.id.read_online_button, R.id.read_offline_button,
			R.id.download_button, R.id.cancle_button, R.id.delete_button, R.id.update_button, R.id.like_button};

	@Test
	public void start() throws Exception {
		AppDriver.resetApp();
		HomeActivity home = AppDriver.startHome().get();

		System.out.println("== " + ((TextView) home.findViewById(R.id.header_title)).getText());
		if (home.findViewById(R.id.information_layout).getVisibility() == View.VISIBLE) {
			// The message text is taken from the information layout's first child, cast to
			// TextView.
			System.out.println(((TextView) ((ViewGroup) home.findViewById(R.id.information_layout)).getChildAt(0)).getText());
		}
		// Walks every position of the static adapter, building each cell through AppDriver.cell.
		for (int position = 0; position < HomeActivity._adapter.getCount(); position++) {
			View cell = AppDriver.cell(home, position);
			StringBuilder buttons = new StringBuilder();
			for (int id : BUTTONS) {
				if (cell.findViewById(id).getVisibility() == View.VISIBLE) {
					// Entry names are printed in BUTTONS order. For a book not yet downloaded,
					// HomeActivityTest's expectations give " [read_online_button]
					// [download_button]" alongside any other visible ones.
					buttons.append(" [").append(home.getResources().getResourceEntryName(id)).append("]");
				}
			}
			System.out.println("- " + text(cell, R.id.grid_view_title_text_view) + "\n  " + text(cell, R.id.grid_view_detail_text_view)
					+ "\n  size " + text(cell, R.id.progress_size_text_view) + ", likes " + text(cell, R.id.sum_like_text_view)
					+ "\n " + buttons);
		}
	}

	/**
	 * Reads a view's text as a String; the id must name a TextView inside the cell.
	 */
	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}
}
