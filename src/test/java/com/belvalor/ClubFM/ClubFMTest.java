/*
 * Exercises ClubFM as a user would. Each test builds a fresh activity with start, then checks
 * screen visibility, tab backgrounds, toasts, alerts and the player's shadow state. Network and
 * thread timing are controlled from here. Some tests move the proxy to a local socket that answers
 * with a chosen song. One holds the paused clock's lock to freeze a preparing worker. Another
 * installs a security manager so the process exit can be caught.
 */
package com.belvalor.ClubFM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class ClubFMTest extends ClubFMBase {
	@Test
	public void startsOnHome() throws Exception {
		start();
		assertEquals(View.VISIBLE, view(R.id.home_layout).getVisibility());
		assertTrue(text(R.id.home_info).startsWith("RADIOCAST was designed"));
		assertEquals("Copyright \u00A9 2010\nradiocast.example & appmaker.example", text(R.id.home_copyright));
		// At launch only home is visible; the list, search and player screens stay hidden.
		for (int screen : new int[] { R.id.list_layout, R.id.search_layout, R.id.main_layout }) {
			assertEquals(View.INVISIBLE, view(screen).getVisibility());
		}
		assertEquals("Home Favorite Low High Search", text(R.id.home_text) + " " + text(R.id.favorite_text) + " "
				+ text(R.id.low_text) + " " + text(R.id.high_text) + " " + text(R.id.search_text));
	}

	@Test
	public void tabsShowTheirScreenAndMarkTheirTab() throws Exception {
		start();
		// texts, tabs and screens line up by position: tapping texts[k] must show screens[k] and
		// mark only tabs[k]. Favorite is last in tabs and is never tapped, so it must stay
		// unmarked throughout.
		int[] texts = { R.id.search_text, R.id.high_text, R.id.low_text, R.id.home_text };
		int[] tabs = { R.id.search_button, R.id.high_button, R.id.low_button, R.id.home_button, R.id.favorite_button };
		// Low and high both show the list screen, so list_layout appears twice.
		int[] screens = { R.id.search_layout, R.id.list_layout, R.id.list_layout, R.id.home_layout };
		for (int k = 0; k < texts.length; k++) {
			tap(texts[k]);
			for (int screen : new int[] { R.id.home_layout, R.id.list_layout, R.id.search_layout, R.id.main_layout }) {
				assertEquals(screen == screens[k] ? View.VISIBLE : View.INVISIBLE, view(screen).getVisibility());
			}
			for (int tab = 0; tab < tabs.length; tab++) {
				assertEquals(tab == k ? R.drawable.bk_pressed : R.drawable.bk, resId(view(tabs[tab]).getBackground()));
			}
		}
	}

	@Test
	public void pickingAStationShowsThePlayer() throws Exception {
		start();
		pickLowStation(0, 1);
		assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.list_layout).getVisibility());
		assertEquals("Deep House", text(R.id.radio_title));
		assertEquals("Playing Rate: 32kbps", text(R.id.radio_info));
		ImageAdapter logos = (ImageAdapter) ((Gallery) view(R.id.image_gallery)).getAdapter();
		// Low genre 0, position 1 is RS_Index 1, so the gallery holds only that station's logo.
		assertArrayEquals(new int[] { MyUtil.imgIDs[1] }, logos.mImageIds);
		assertEquals("1/1", text(R.id.i_middle));
		int background = resId(view(R.id.main_layout).getBackground());
		assertTrue(IntStream.of(ClubFM.listBG).anyMatch(id -> id == background));
		assertEquals("Add To Favorite!", text(R.id.favoriteButton));
		((Gallery) view(R.id.image_gallery)).performItemClick(null, 0, 0);
		// Clicking the only gallery item keeps the same station.
		assertEquals("Deep House", text(R.id.radio_title));
	}

	@Test
	public void playPausesAndResumes() throws Exception {
		start();
		pickLowStation(0, 0);
		view(R.id.play_button).performClick();
		// This is checked before any idling, so the Buffering toast is seen before preparation
		// reports Playing.
		assertEquals("Buffering", toast());
		await(() -> "Playing".equals(toast()));
		assertEquals(R.drawable.i_pause, resId(((ImageButton) view(R.id.play_button)).getDrawable()));
		// Moves the paused looper clock on three seconds so the counters tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:00:03", text(R.id.i_left));
		assertEquals("012KB", text(R.id.i_right)); // 3 s at 32 kbit/s
		// The seek bar counts seconds, so three seconds gives progress 3.
		assertEquals(3, ((SeekBar) view(R.id.seekbar)).getProgress());

		tap(R.id.play_button);
		assertEquals("Paused", toast());
		assertEquals(R.drawable.i_play, resId(((ImageButton) view(R.id.play_button)).getDrawable()));
		tap(R.id.play_button);
		assertEquals("Resume", toast());
		MediaPlayer player = (MediaPlayer) field("mediaPlayer");
		assertTrue(player.isPlaying());

		shadowOf(player).invokeErrorListener(1, 0); // the stream breaks
		assertEquals("Error in mediaPlayer: (1) with extra (0)", alert());
		// The test expects the error handler to drop the player reference and reset the button to
		// play.
		assertNull(field("mediaPlayer"));
		assertEquals(R.drawable.i_play, resId(((ImageButton) view(R.id.play_button)).getDrawable()));
	}

	@Test
	public void pickingAnotherStationWhileBufferingKeepsTheAppRunning() throws Exception {
		// A preparation delay of 1000 ms makes prepare wait on the paused clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 1000));
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from every thread, so a crash in a worker fails the test
		// instead of passing unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			start();
			pickLowStation(0, 0);
			// Preparing takes a second on the clock, which the worker waits for while this holds it.
			synchronized (ShadowPausedSystemClock.class) {
				tap(R.id.play_button);
				// Waits until the preparing worker is blocked on the clock lock held above, then
				// picks another station while the worker is stuck.
				await(() -> workers().stream().anyMatch(worker -> worker.getState() == Thread.State.BLOCKED));
				pickLowStation(0, 1);
			}
			// Leaving the synchronized block lets the worker go on; the test then waits for every
			// worker to end before checking that none crashed.
			await(() -> workers().isEmpty());
			assertEquals("Deep House", text(R.id.radio_title));
			assertEquals(new ArrayList<Throwable>(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	@Test
	public void countersFormatTimeAndData() throws Exception {
		start();
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("01:02:05", activity.formatTime(3725));
		// 51200 bytes is 50 KB, padded to three digits. 1536000 bytes is 1500 KB, shown as 1.50MB,
		// so the expected megabyte here is 1000 KB.
		assertEquals("050KB", activity.formatTotal(51200));
		assertEquals("1.50MB", activity.formatTotal(1536000));
	}

	@Test
	public void volumeStaysInRangeAndThePlayerFollows() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starting at full volume shows that the positive button cannot raise the volume past max.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		start();
		pickLowStation(0, 0);
		tap(R.id.play_button);
		MediaPlayer player = (MediaPlayer) field("mediaPlayer");
		tap(R.id.volume_button);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("currVolume = " + max + "\nmaxVolume = " + max, alert());
		// The player's volume is the current volume over max, so at max it is 1.
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
		press(AlertDialog.BUTTON_NEGATIVE);
		// One step down gives (max - 1) / max; for example 14/15 when max is 15.
		assertEquals((max - 1f) / max, shadowOf(player).getLeftVolume(), 1e-6f);
		// max + 1 further presses push past zero, and the volume must stop at 0.
		for (int k = 0; k <= max; k++) {
			press(AlertDialog.BUTTON_NEGATIVE);
		}
		assertEquals("currVolume = 0\nmaxVolume = " + max, alert());
		assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
		press(AlertDialog.BUTTON_NEUTRAL);
		// The neutral button closes the dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Clicks a button of the latest alert, then runs the looper so its effects can be seen.
	 */
	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void ringingPausesPlayback() throws Exception {
		start();
		pickLowStation(0, 0);
		play();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the shadow's call state notifies the registered listener; idle lets the main
		// thread catch up.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals("Paused", toast());
		MediaPlayer player = (MediaPlayer) field("mediaPlayer");
		assertFalse(player.isPlaying());

		controller.pause().stop().destroy(); // as on rotation
		// Teardown must unregister the phone listener, cancel the song timer and release the
		// player.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
		assertEquals(0, songTicks());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void backKeyReleasesThePlayerAndEndsTheProcess() throws Exception {
		start();
		pickLowStation(0, 0);
		play();
		SecurityManager host = System.getSecurityManager();
		// Allows everything except exit, which is turned into a SecurityException the test can
		// catch instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("Exiting...", toast());
			await(() -> activity.isFinishing());
			// Reached only if the back key finishes the activity without exiting.
			fail("the process was not ended");
		} catch (SecurityException e) {
			// The process must exit with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(host);
		}
		// Checked after the exit attempt: by then the activity must be finishing and must have
		// dropped the player.
		assertTrue(activity.isFinishing());
		assertNull(field("mediaPlayer"));
	}

	@Test
	public void linkButtonsOpenTheirPages() throws Exception {
		start();
		tap(R.id.search_text);
		// buttons and pages line up by position: icon k must open pages[k] as a view intent.
		int[] buttons = { R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4 };
		String[] pages = { "http://www.apphome.example", "market://details?id=org.example.FunnyFace",
				"market://details?id=com.example.PhoneSketchFree", "market://details?id=com.example.wallpaper.girlfree" };
		for (int k = 0; k < buttons.length; k++) {
			tap(buttons[k]);
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[k], page.getDataString());
		}
	}

	// Plays the first low station with a now-playing service on the proxy port that answers song.
	private String playWithSong(String song) throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A five-second accept timeout makes a missing fetch fail instead of hang.
			proxy.setSoTimeout(5000);
			// Points the app's HTTP proxy at this socket for this test only; setUpHost resets it
			// before the next test.
			System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
			pickLowStation(0, 0);
			play();
			String request;
			try (Socket client = proxy.accept()) {
				request = readRequest(client);
				// The HTTP/1.0 reply has no length header, so the body is the song, ended when the
				// socket closes.
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + song).getBytes());
			}
			await(() -> text(R.id.song_title).length() > 0);
			return request;
		}
	}

	@Test
	public void nowPlayingShowsTheSongOnAir() throws Exception {
		start();
		String request = playWithSong("Nova Pulse - Midnight Floor");
		// The fetch goes through the proxy with an absolute URL, and its url parameter carries the
		// station's lines_1clubfm_url entry.
		assertEquals("GET http://www.appmaker.example/ClubFM.php?url=" + MyUtil.lines_1clubfm_url[0] + " HTTP/1.1",
				request);
		// The song is split at the dash with the spaces kept: the title gets the leading space and
		// the artist the trailing one.
		assertEquals(" Midnight Floor", text(R.id.song_title));
		assertEquals("Nova Pulse ", text(R.id.song_artist));

		pickLowStation(0, 0);
		play(); // again: the one refresh goes on
		// Playing a second time must not schedule a second refresh.
		assertEquals(1, songTicks());
		// Lets any fetch still running end before the test finishes.
		await(() -> workers().isEmpty());
	}

	@Test
	public void nowPlayingFailureAlerts() throws Exception {
		// Set before start so the first fetch goes to a port that refuses it.
		System.setProperty("http.proxyPort", "" + closedPort());
		start();
		pickLowStation(0, 0);
		play();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The alert shows the exception's text, so it begins with the exception's class name.
		assertTrue(alert(), alert().startsWith("java.net.ConnectException"));
	}

	@Test
	public void shareNamesTheSongAndStation() throws Exception {
		start();
		playWithSong("Nova Pulse - Midnight Floor");
		// Title comes before artist, spaces in the song are sent as %20, and a plus sign comes
		// before the station name.
		String listening = "I am listening to %20Midnight%20Floor-Nova%20Pulse%20 on+Club Beats via Android RADIOCAST Radio Station Application";
		tap(R.id.facebookButton);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertEquals("http://www.facebook.com/sharer.php?u=http://radiocast.example/&t=" + listening, share.getDataString());
		tap(R.id.twitterButton);
		assertEquals("http://twitter.com/home?status=" + listening, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
