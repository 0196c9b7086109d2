/*
 * Sends system broadcasts to a running WalksApp and checks what reaches the engine. It covers
 * incoming SMS and connectivity changes, which arrive as a number. The log is cleared after
 * start-up, and broadcast runs the main looper after each send, so receivers have run and only
 * their calls are compared. pdu builds raw SMS-DELIVER bytes so the receiver decodes real PDUs
 * rather than prepared messages.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private WalksApp app;

	@Before
	public void start() {
		app = Robolectric.buildActivity(WalksApp.class).setup().get();
		EngineLog.clear();
	}

	private void broadcast(Intent i) {
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU in UCS2, sent at 05.03.2024 10:20:<second>. */
	private static byte[] pdu(String from, String body, int second) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The leading '+' is dropped; the address type 0x91 written below marks the number as
		// international instead.
		String digits = from.substring(1);
		o.write(0); // no service centre
		o.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes, so it is written before any padding.
		o.write(digits.length());
		o.write(0x91); // international
		// An odd digit count is padded with F so the digits pair up into whole bytes.
		String d = digits.length() % 2 == 0 ? digits : digits + "F";
		// Each pair is written swapped as semi-octets: for "4915…" the first bytes are 0x94 and
		// 0x51.
		for (int i = 0; i < d.length(); i += 2)
			o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		o.write(0); // protocol
		o.write(0x08); // UCS2
		// The fields are year, month, day, hour, minute, second and zone, each in swapped decimal
		// digits: 24 becomes 0x42 and 10 becomes 0x01.
		for (int v : new int[] { 24, 3, 5, 10, 20, second, 0 })
			o.write((v % 10) << 4 | v / 10);
		// The UCS2 body is the UTF-16BE bytes, and the length byte counts bytes, so "Grüße" gives
		// 10.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		o.write(text.length);
		o.write(text, 0, text.length);
		return o.toByteArray();
	}

	@Test
	public void incomingSmsReachesEngineWithTheNewestMessage() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Of the three messages, only the one with the latest second (40) is expected to reach the
		// engine, with its sender and its decoded text.
		sms.putExtra("pdus", new Object[] { pdu("+905551112233", "first", 10), pdu("+4915123456789", "Grüße", 40),
				pdu("+905551112233", "older", 20) });
		broadcast(sms);
		// Without pdus the broadcast is dropped.
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));

		assertEquals(Arrays.asList(
				"io.prirevo.android.SpratAndroidActivity.smsReceived(\"+4915123456789\", \"Grüße\")"),
				EngineLog.calls());
	}

	@Test
	public void connectivityChangeReachesEngineAsWifiMobileOrNone() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each pair is {wifi, mobile} connected flags. The expected reports are 2 when wifi is up
		// (even with mobile), 1 for mobile alone and 0 for neither.
		int[][] states = { { 1, 1 }, { 0, 1 }, { 0, 0 } };
		for (int[] s : states) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, s[0]));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, s[1]));
			broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// A device without mobile data that loses wifi: no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		String c = "io.prirevo.android.SpratAndroidActivity.connectionChanged(";
		assertEquals(Arrays.asList(c + "2)", c + "1)", c + "0)", c + "0)"), EngineLog.calls());
	}

	/**
	 * Builds a shadow NetworkInfo of the given type whose detailed and plain states are both
	 * connected when connected is 1, and both disconnected otherwise.
	 */
	private static NetworkInfo info(int type, int connected) {
		return ShadowNetworkInfo.newInstance(
				connected == 1 ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected == 1 ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
