/*
 * Checks MyUtil's catalogue as the user sees it: the low and high genre lists, favorites kept in
 * shared preferences, and text and letter search over both bandwidths. Favorite tests write the
 * stored string before start, so the activity reads it when it is created. Each stored station is
 * a record ended by #, with fields split by %: index, name, host and port, path and rate. The
 * tests also check that malformed records are skipped and that names must match whole.
 */
package com.belvalor.ClubFM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

public class StationsTest extends ClubFMBase {
	private static SharedPreferences favorites() {
		// Opens the same preferences file and key that the app writes favorites under, in private
		// mode (0).
		return RuntimeEnvironment.getApplication().getSharedPreferences("MY_FAVORITE", 0);
	}

	@Test
	public void lowGenresListTheirLowStations() throws Exception {
		start();
		tap(R.id.low_text);
		// The label shows the row count in parentheses.
		assertEquals("1Club.GenresCategory (3)", text(R.id.listLabel));
		assertEquals(Arrays.asList("Dance", "Jazz", "Rock"), rows());
		// Genre 2 is Rock, which holds RS_Index 5 and 6.
		pick(2);
		assertEquals("1Club.FM-LowBandwidth (2)", text(R.id.listLabel));
		assertEquals(Arrays.asList("Hard Rock", "Rock Legends"), rows());
		ListView list = view(R.id.list);
		ImageView icon = (ImageView) ((IconifiedTextView) list.getAdapter().getView(0, null, list)).getChildAt(0);
		// The row icon must be one of three genre bullets; which one is not fixed.
		assertTrue(Arrays.asList(R.drawable.cg1, R.drawable.cg2, R.drawable.cg3).contains(resId(icon.getDrawable())));
		pick(1);
		assertEquals("Rock Legends", text(R.id.radio_title));
		// Low stations report their rate as 32kbps.
		assertEquals("Playing Rate: 32kbps", text(R.id.radio_info));
	}

	@Test
	public void highGenresListTheirHighStations() throws Exception {
		start();
		tap(R.id.high_text);
		assertEquals("1Club.GenresCategory (3)", text(R.id.listLabel));
		// Genre 1 is Jazz, which holds indexes 3 and 4.
		pick(1);
		assertEquals("1Club.FM-HighBandwidth (2)", text(R.id.listLabel));
		assertEquals(Arrays.asList("Smooth Jazz", "Swing Time"), rows());
		pick(0);
		assertEquals("Smooth Jazz", text(R.id.radio_title));
		assertEquals("Playing Rate: 128kbps", text(R.id.radio_info));
	}

	@Test
	public void favoriteIsKeptForTheNextStartAndRemoved() throws Exception {
		start();
		pickLowStation(0, 0);
		tap(R.id.favoriteButton);
		assertEquals("Radio URL Club Beats be added to your favorite!", alert());
		assertEquals("0%Club Beats%low.clubbeats.example:8000%/low%32kbps#", favorites().getString("MY_FAVORITE", null));

		// Clearing the static vector acts like a fresh process, so the next start must reload the
		// favorite from preferences.
		MyUtil.myFavoriteRadioVec.clear(); // a new process
		start();
		tap(R.id.favorite_text);
		assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
		assertEquals("Club Beats", text(R.id.radio_title));
		assertEquals("Remove From Favorite!", text(R.id.favoriteButton));
		tap(R.id.favoriteButton);
		// Removing the last favorite leaves an empty string, not a missing key.
		assertEquals("", favorites().getString("MY_FAVORITE", null));
		assertEquals("Your favorite category is empty. \nPlease find and add first!", alert());
		tap(R.id.favoriteButton); // pressed again, the station is added back
		assertEquals("0%Club Beats%low.clubbeats.example:8000%/low%32kbps#", favorites().getString("MY_FAVORITE", null));
	}

	@Test
	public void favoriteTabStepsThroughTheSavedStations() throws Exception {
		favorites().edit().putString("MY_FAVORITE", "3%Smooth Jazz%high.smoothjazz.example:8010%/high%128kbps#"
				+ "2%five%fields%missing#5%Hard Rock%low.hardrock.example:8000%/low%32kbps#").commit();
		start();
		tap(R.id.favorite_text);
		Gallery gallery = view(R.id.image_gallery);
		assertArrayEquals(new int[] { MyUtil.imgIDs[3], MyUtil.imgIDs[5] }, ((ImageAdapter) gallery.getAdapter()).mImageIds);
		assertEquals("Smooth Jazz 1/2", text(R.id.radio_title) + " " + text(R.id.i_middle));
		assertEquals(View.VISIBLE, view(R.id.next_button).getVisibility());
		tap(R.id.next_button);
		assertEquals("Hard Rock 2/2", text(R.id.radio_title) + " " + text(R.id.i_middle));
		tap(R.id.next_button);
		// Next on the last station stays there; the list does not wrap.
		assertEquals("Hard Rock 2/2", text(R.id.radio_title) + " " + text(R.id.i_middle));
		tap(R.id.prev_button);
		assertEquals("Smooth Jazz 1/2", text(R.id.radio_title) + " " + text(R.id.i_middle));
		gallery.performItemClick(null, 1, 1);
		assertEquals("Hard Rock", text(R.id.radio_title));
	}

	@Test
	public void favoriteNamesMatchWhole() throws Exception {
		// A saved name that only begins with the station's name must not count as a match.
		favorites().edit().putString("MY_FAVORITE", "0%Club Beats Live%low.clubbeats.example:8000%/low%32kbps#").commit();
		start();
		pickLowStation(0, 0);
		assertEquals("Add To Favorite!", text(R.id.favoriteButton));
	}

	@Test
	public void shortRateIsReadWhole() throws Exception {
		// A rate without kbps is read as it stands: 64.
		favorites().edit().putString("MY_FAVORITE", "0%Club Beats%low.clubbeats.example:8000%/low%64#").commit();
		start();
		tap(R.id.favorite_text);
		assertEquals("Playing Rate: 64", text(R.id.radio_info));
		play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("016KB", text(R.id.i_right)); // 2 s at 64 kbit/s
	}

	@Test
	public void searchByTextOverLowAndHigh() throws Exception {
		start();
		tap(R.id.search_text);
		EditText query = view(R.id.userText);
		// A string of only spaces counts as empty.
		query.setText("  ");
		tap(R.id.userButton);
		assertEquals("Search string is empty!", alert());
		query.setText("blues");
		tap(R.id.userButton);
		assertEquals("Not find! Try other string?", alert());
		// Upper case still matches, so search ignores case.
		query.setText("JAZZ");
		tap(R.id.userButton);
		assertEquals(View.VISIBLE, view(R.id.list_layout).getVisibility());
		assertEquals("SearchedRadioStation (2)", text(R.id.listLabel));
		// Low results come before high ones. The same station appears once per bandwidth, so row 1
		// is the high copy.
		assertEquals(Arrays.asList("Smooth Jazz", "Smooth Jazz"), rows());
		pick(1);
		assertEquals("Playing Rate: 128kbps", text(R.id.radio_info));
	}

	@Test
	public void letterButtonsListStationsStartingWithIt() throws Exception {
		start();
		tap(R.id.search_text);
		tap(R.id.lq);
		// No station name starts with Q.
		assertEquals("No radio station start with: Q", alert());
		tap(R.id.ls);
		assertEquals("SearchedRadioStation (4)", text(R.id.listLabel));
		// S matches Smooth Jazz and Swing Time in each bandwidth, with the low pair first.
		assertEquals(Arrays.asList("Smooth Jazz", "Swing Time", "Smooth Jazz", "Swing Time"), rows());
	}
}
