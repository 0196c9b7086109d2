/*
 * Registers for accelerometer readings at game rate as soon as it is built, keeps the latest x, y
 * and z for polling, and turns readings into two native events. Event 73 reports acceleration, at
 * most about once per 100 ms. Event 71 reports a shake, detected by adding up strong readings
 * within short runs.
 */
package io.prirevo.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SpSensorEventListener implements SensorEventListener {
	private static final double SHAKE_THRESHOLD = 140;
	private static final double ACCEL_THRESHOLD = 19.8;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private float lastx, lasty, lastz;
	private int moveCount;
	private int shakeAmount;
	private static final int MOVE_LIMIT = 5;
	private long lastFiredTime;
	private boolean enableShakeEvent;
	private boolean enableAccelerationEvent;
	private SpratAndroidActivity spratAndroid;

	public SpSensorEventListener(SpratAndroidActivity parent) {
		spratAndroid = parent;
		moveCount = 0;
		shakeAmount = 0;
		sensorManager = (SensorManager) parent
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// If registration fails, the listener is removed again so it holds no half-made
		// registration.
		boolean sensorOK = sensorManager.registerListener(this, accelerometer,
				SensorManager.SENSOR_DELAY_GAME);
		if (!sensorOK) {
			sensorManager.unregisterListener(this, accelerometer);
		}
	}

	public void enableShakeEvent(boolean shake) {
		enableShakeEvent = shake;
	}

	public void enableAcceleratorEvent(boolean acc) {
		enableAccelerationEvent = acc;
	}

	public float getLastX() {
		return lastx;
	}

	public float getLastY() {
		return lasty;
	}

	public float getLastZ() {
		return lastz;
	}

	@Override
	public void onAccuracyChanged(Sensor s, int a) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (values != null) {
			// The latest values are stored even when both events are disabled, so the getters
			// always reflect the newest reading.
			lastx = values[0];
			lasty = values[1];
			lastz = values[2];

			// acceleration events are throttled to roughly 10 per second
			if (enableAccelerationEvent
					&& (System.currentTimeMillis() - lastFiredTime > 99)) {
				lastFiredTime = System.currentTimeMillis();
				spratAndroid.fireNativeEvent(73,
						spratAndroid.jniRef);
			}
			float x = Math.abs(values[0]);
			float y = Math.abs(values[1]);
			float z = Math.abs(values[2]);
			// Sum of absolute axis values; at rest gravity alone gives about 9.8, below the 19.8
			// needed to count as movement.
			float force = x + y + z;
			if (force > ACCEL_THRESHOLD) {
				// Only strong readings advance the counters, and weaker ones leave them unchanged.
				// With a force of 40 each time, the totals run 40, 80, 120, then 160, which fires
				// on the fourth reading. The fifth reaches the move limit, resets both counters
				// and fires nothing.
				moveCount++;
				// The float sum is truncated when stored back into the int total.
				shakeAmount += force;
				if (moveCount >= MOVE_LIMIT) {
					moveCount = 0;
					shakeAmount = 0;
				}
				if (shakeAmount > SHAKE_THRESHOLD && enableShakeEvent) {
					spratAndroid.fireNativeEvent(71,
							spratAndroid.jniRef);
				}
			}
		}
	}
}
