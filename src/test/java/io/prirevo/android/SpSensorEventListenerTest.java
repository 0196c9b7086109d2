/*
 * Checks that accelerometer readings given to SpSensorEventListener reach the engine as native
 * events. A shadow accelerometer is registered with the sensor manager, and each reading is sent
 * to every registered listener. First comes a run of readings with shake events on, then one
 * reading with shake off and acceleration on. EngineLog records the engine calls that the
 * assertions compare.
 */
package io.prirevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

import io.prirevo.engine.EngineLog;
import io.prirevo.walks.WalksApp;

@RunWith(RobolectricTestRunner.class)
public class SpSensorEventListenerTest {

	@Test
	public void shakeAndAccelerationReachEngine() {
		WalksApp app = Robolectric.buildActivity(WalksApp.class).setup().get();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The shadow sensor manager has no accelerometer until one is added here, and every
		// reading below is built with this sensor.
		shadowOf(sm).addSensor(acc);
		// This reference is the second argument of each fireNativeEvent call expected below.
		app.jniRef = 42;
		SpSensorEventListener l = new SpSensorEventListener(app);
		l.enableShakeEvent(true);
		// Drops anything logged during activity setup and listener creation, so only the readings
		// below are counted.
		EngineLog.clear();

		// A device at rest is no shake; four strong readings sum past 140 on the fourth.
		float[][] readings = { { 0, 0, 9.8f }, { 0.5f, 0, 9.8f }, { 12, -12, 12 }, { 12, 12, -12 }, { -12, 12, 12 },
				{ 12, 12, 12 } };
		for (float[] v : readings)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(v).build());
		// Shake is switched off before acceleration is switched on, so the single last reading can
		// only produce the acceleration event.
		l.enableShakeEvent(false);
		l.enableAcceleratorEvent(true);
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 1, -2, 3 }).build());

		String f = "io.prirevo.android.SpratAndroidActivity.fireNativeEvent(";
		// There are exactly two calls in the order sent: 71 from the shake run, then 73 from the
		// acceleration reading, each carrying 42.
		assertEquals(Arrays.asList(f + "71, 42)", f + "73, 42)"), EngineLog.calls());
		// The y component of the last reading {1, -2, 3}.
		assertEquals(-2f, l.getLastY(), 0);
	}
}
