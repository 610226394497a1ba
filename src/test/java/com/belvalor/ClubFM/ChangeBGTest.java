/*
 * Checks the background picker and its stream probe. The player's back button must start ChangeBG
 * for a result, and picking an image must return to the player with the matching background. The
 * probe tests run isURLRadioOK against a one-shot server on this machine that sends a chosen
 * reply, so no real station is needed.
 */
package com.belvalor.ClubFM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ChangeBGTest extends ClubFMBase {
	@Test
	public void playerTakesThePickedBackground() throws Exception {
		start();
		pickLowStation(0, 0);
		tap(R.id.back_button);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// receiveResult below matches the result to this request through its intent.
		assertEquals(1336, request.requestCode);
		ChangeBG picker = Robolectric.buildActivity(ChangeBG.class, request.intent).setup().get();
		Gallery gallery = picker.findViewById(R.id.image_gallery);
		assertEquals(16, gallery.getAdapter().getCount());
		// The last assertion expects position 5 to give bg_6, one number ahead of the position.
		gallery.performItemClick(null, 5, 5);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(R.drawable.bg_6, resId(view(R.id.main_layout).getBackground()));
	}

	// A stream server on this machine that answers one probe with reply.
	private static String probe(String reply) throws Exception {
		// A backlog of one on the loopback address is enough, because only the single probe
		// connects.
		try (ServerSocket stream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answering = new Thread(() -> {
				try (Socket client = stream.accept()) {
					readRequest(client);
					client.getOutputStream().write(reply.getBytes());
				} catch (Exception e) {
				}
			});
			answering.start();
			String found = new ChangeBG().isURLRadioOK("http://127.0.0.1:" + stream.getLocalPort() + "/live");
			// Joining before returning makes sure the reply is written before try-with-resources
			// closes the server socket.
			answering.join();
			// The random port is replaced so the expected string stays fixed; for example
			// ":51234%" becomes ":PORT%".
			return found.replace(":" + stream.getLocalPort() + "%", ":PORT%");
		}
	}

	@Test
	public void probeReadsTheStreamsBitrateAndType() throws Exception {
		// The result joins host and port, path, the icy-br value and the content type with %
		// between them.
		assertEquals("127.0.0.1:PORT%/live%128%audio/aacp",
				probe("ICY 200 OK\r\nicy-br: 128\r\nContent-Type: audio/aacp\r\n\r\n"));
	}

	@Test
	public void probeFailsOnAnotherStatusOrNoServer() throws Exception {
		assertEquals("", probe("HTTP/1.0 404 Not Found\r\n\r\n"));
		// closedPort gives a port that was just freed, so the connection is refused and the probe
		// returns an empty string.
		assertEquals("", new ChangeBG().isURLRadioOK("http://127.0.0.1:" + closedPort() + "/live"));
	}
}
