package com.selvelin.tkbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import th.or.evtetix.tkapp.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.resetApp();
	}

	@Test
	public void startShowsTheCatalogueAndCachesIt() throws Exception {
		HomeActivity home = AppDriver.startHome().get();

		assertEquals(3, HomeActivity._adapter.getCount());
		View cell = AppDriver.cell(home, 0);
		assertEquals("Sea Tales", ((TextView) cell.findViewById(R.id.grid_view_title_text_view)).getText().toString());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.download_button).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.information_layout).getVisibility());
		String cache = new String(Files.readAllBytes(AppDriver.storage(".TKApp/cache.txt").toPath()), "UTF-8");
		assertTrue(cache.contains("Counting Apples"));
	}
}
