/*
 * Every test subclass calls start to build a fresh ClubFM, then acts through tap, pick and play.
 * Each of these runs the main looper afterwards, so posted work finishes before the assertions.
 * setUpHost runs before each test and points the HTTP proxy at the shared quiet server; a test may
 * set http.proxyPort again itself to serve a chosen song. start snapshots the live threads so that
 * workers can tell this activity's threads from older ones, and stopSongTimer cancels the timer
 * both before a second start and after each test.
 */
package com.belvalor.ClubFM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts ClubFM under Robolectric and drives it as a user would. The device's player is
 * ShadowMediaPlayer, on which every stream prepares and plays for an hour; the now-playing service
 * is reached through a proxy on this machine, which by default knows no song.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ClubFMBase {
	protected ActivityController<ClubFM> controller;
	protected ClubFM activity;
	/**
	 * Threads alive just before the activity was built; workers leaves these out.
	 */
	private Set<Thread> earlier;

	/**
	 * Started once when the class loads and shared by all tests; the daemon flag lets the JVM exit
	 * while it still waits.
	 */
	private static final int QUIET_PORT = quietNowPlaying();

	@Before
	public void setUpHost() {
		// Each stream lasts one hour and has a preparation delay of zero, so prepare never waits
		// on the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + QUIET_PORT);
	}

	// A now-playing service that knows no song, so that playing fetches quietly.
	private static int quietNowPlaying() {
		try {
			// A backlog of 50 lets repeated fetches queue rather than be refused while one client
			// is served.
			ServerSocket service = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Thread answering = new Thread(() -> {
				for (;;) {
					// Serves clients one at a time forever; an I/O error on one client is dropped
					// and the next accept goes on.
					try (Socket client = service.accept()) {
						readRequest(client);
						client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					} catch (IOException e) {
					}
				}
			});
			answering.setDaemon(true);
			answering.start();
			return service.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// A port on this machine where nothing listens.
	protected static int closedPort() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			// The port is freed on close, so a connection to it is refused unless another socket
			// takes the port in the meantime.
			return closed.getLocalPort();
		}
	}

	// Returns the request line, having read the headers after it.
	protected static String readRequest(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		String request = in.readLine();
		// Reads up to the blank line that ends the headers, so a reply is written only after the
		// whole request has arrived; a closed stream (null) also ends the loop.
		for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
		}
		return request;
	}

	// Each ClubFM starts a timer that refreshes the song title; it must not outlive its test.
	@After
	public void stopSongTimer() throws Exception {
		// The null check is needed because start calls this before any activity exists.
		if (activity != null) ((Timer) field("timerSong")).cancel();
	}

	protected ClubFM start() throws Exception {
		stopSongTimer();
		// The snapshot must come before buildActivity, so that threads the activity starts count
		// as workers.
		earlier = Thread.getAllStackTraces().keySet();
		controller = Robolectric.buildActivity(ClubFM.class).setup();
		activity = controller.get();
		return activity;
	}

	// The title refreshes waiting on the activity's timer.
	protected int songTicks() throws Exception {
		// Reads the Timer's private task queue by reflection; each scheduled refresh counts as
		// one, and a cancelled timer reports zero because cancel clears the queue.
		Field queue = Timer.class.getDeclaredField("queue");
		queue.setAccessible(true);
		Object tasks = queue.get(field("timerSong"));
		Method size = tasks.getClass().getDeclaredMethod("size");
		size.setAccessible(true);
		return (Integer) size.invoke(tasks);
	}

	// The threads that this test's ClubFM started and that still run its code, such as a title
	// fetch or a player's preparation.
	protected List<Thread> workers() {
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(thread -> !earlier.contains(thread.getKey()) && Arrays.stream(thread.getValue())
						.anyMatch(frame -> frame.getClassName().startsWith(ClubFM.class.getName() + "$")))
				.map(thread -> thread.getKey()).collect(Collectors.toList());
	}

	protected Object field(String name) throws Exception {
		Field f = ClubFM.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(activity);
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void tap(int id) {
		view(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Worker threads report to the main thread, which runs their messages while this waits.
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	protected List<String> rows() {
		ListView list = view(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			// Builds each row through the adapter and reads its second child, the text that
			// follows the icon.
			IconifiedTextView row = (IconifiedTextView) list.getAdapter().getView(k, null, list);
			names.add(((TextView) row.getChildAt(1)).getText().toString());
		}
		return names;
	}

	protected void pick(int position) {
		ListView list = view(R.id.list);
		// Clicks by position with no view, which reaches the list's item click listener.
		list.performItemClick(null, position, position);
		idle();
	}

	// Low tab, the genre, then the station: the player screen.
	protected void pickLowStation(int genre, int station) {
		tap(R.id.low_text);
		pick(genre);
		pick(station);
	}

	protected void play() throws InterruptedException {
		tap(R.id.play_button);
		// Returns once the latest toast reads Playing; otherwise the call fails after about five
		// seconds.
		await(() -> "Playing".equals(toast()));
	}
}
