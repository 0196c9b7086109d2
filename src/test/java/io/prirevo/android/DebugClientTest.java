/*
 * Connects the debug client to a local server socket and checks both directions. Bytes from the
 * peer are split into messages, each ending at a blank line, and each message reaches the engine
 * log as one receiveBytes call. Outgoing messages get CRLF CRLF appended unless they already end
 * with it.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class DebugClientTest {

	/**
	 * Lowercase two-digit hex of the UTF-8 bytes, the form in which the expected log entries show
	 * byte arrays.
	 */
	private static String hex(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8))
			b.append(String.format("%02x", x));
		return b.toString();
	}

	@Test
	public void framesFromDebuggerReachEngineAndSentMessagesEndWithBlankLine() throws Exception {
		// The activity is set up before the client starts, and the log is cleared so that only
		// this test's calls are counted.
		Robolectric.buildActivity(WalksApp.class).setup();
		EngineLog.clear();
		// Port 0 lets the system pick a free port; a backlog of 1 on loopback is enough for the
		// single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			DebugClient.i().start(99, "127.0.0.1", server.getLocalPort());
			try (Socket peer = server.accept()) {
				// Reads give up after ten seconds instead of hanging the test.
				peer.setSoTimeout(10000);
				OutputStream out = peer.getOutputStream();
				// "A\r" ends right before the blank line and is a message of its own
				out.write("{\"cmd\":\"ping\"}\r\n\r\nA\r\r\n\r\nB\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();

				// A message already ending with the blank line is sent as it is.
				DebugClient.i().send("pong");
				DebugClient.i().send("x\r\n\r\n");
				String expected = "pong\r\n\r\nx\r\n\r\n";
				byte[] got = new byte[expected.length()];
				InputStream in = peer.getInputStream();
				// A single read may return only part of the bytes, so reading continues until the
				// expected length has arrived.
				for (int n = 0; n < got.length;)
					n += in.read(got, n, got.length - n);
				assertEquals(expected, new String(got, StandardCharsets.UTF_8));

				// Frames are handled on another thread, so the log is polled for up to ten seconds
				// until three calls appear.
				long end = System.currentTimeMillis() + 10000;
				while (EngineLog.calls().size() < 3 && System.currentTimeMillis() < end)
					Thread.sleep(20);
			}
		}
		String r = "io.prirevo.android.DebugClient.receiveBytes(99, bytes[";
		// Each logged frame keeps its closing CRLF CRLF, and the lone CR after A stays inside the
		// second frame.
		assertEquals(Arrays.asList(r + hex("{\"cmd\":\"ping\"}\r\n\r\n") + "])", r + hex("A\r\r\n\r\n") + "])", r + hex("B\r\n\r\n") + "])"),
				EngineLog.calls());
	}
}
