/*
 * Drives the accelerometer and gyroscope wrappers through Robolectric's shadow SensorManager,
 * feeding timed events and recording what their listeners receive. The shake test traces the speed
 * threshold and the minimum gap between shakes, and checks that every event still reaches the
 * change callback. The gyroscope test checks that support depends on a registered sensor and that
 * events stop reaching the listener after stopListening.
 */
package norrania.nJoy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import norrania.nJoy.Sensors.Accelerometer;
import norrania.nJoy.Sensors.Gyroscope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
	Context app = RuntimeEnvironment.getApplication();
	SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * JUnit makes a fresh instance for each test, so these lists start empty every time.
	 */
	List<Float> shakes = new ArrayList<Float>();
	List<float[]> changes = new ArrayList<float[]>();

	static SensorEvent event(Sensor sensor, long nanos, float x, float y, float z) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(new float[] { x, y, z }).build();
	}

	@Test
	public void aShakeIsAFastChangeAndCountsOncePerInterval() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).addSensor(sensor);
		Accelerometer accelerometer = new Accelerometer(app);
		accelerometer.setAccelerometerListener(new Accelerometer.AccelerometerListener() {
			public void onAccelerometerChange(float x, float y, float z) { changes.add(new float[] { x, y, z }); }
			public void onAccelerometerShakeDetected(float speed) { shakes.add(speed); }
		});
		// The events below bear these numbers out: 600 is the least gap in milliseconds between
		// counted shakes, and 0.3 is the change per millisecond that must be passed, lying between
		// the 0.25 that fails and the 0.5 that counts.
		accelerometer.setShakeSettings(600, 0.3f);
		accelerometer.enableShakeDetection();
		accelerometer.startListening(SensorManager.SENSOR_DELAY_GAME);
		// Event timestamps are in nanoseconds, and ms turns milliseconds into them.
		long ms = 1000000L;
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1000 * ms, 0, 0, 9.8f));
		// A change of 5 in 20 ms is 0.25 a millisecond: under the threshold.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1020 * ms, 5, 0, 9.8f));
		assertTrue(shakes.isEmpty());
		// 10 in 20 ms is 0.5: a shake.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1040 * ms, -5, 0, 9.8f));
		assertEquals(1, shakes.size());
		assertEquals(0.5f, shakes.get(0), 0.01f);
		// As fast again, but within 600 ms of the last shake.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1060 * ms, 5, 0, 9.8f));
		assertEquals(1, shakes.size());
		// This comes 640 ms after the previous event, so a change of 10 is about 0.016 a
		// millisecond and is no shake.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1700 * ms, -5, 0, 9.8f));
		// Again 10 in 20 ms, and 680 ms after the shake at 1040, past the 600 ms gap, so it
		// counts.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1720 * ms, 5, 0, 9.8f));
		assertEquals(2, shakes.size());
		// All six events reached onAccelerometerChange, shakes or not.
		assertEquals(6, changes.size());
		accelerometer.stopListening();
		assertFalse(accelerometer.isListening());
	}

	@Test
	public void theGyroscopeReportsItsValuesWhileListened() {
		// The shadow manager has no gyroscope registered yet.
		assertFalse(Gyroscope.isSupported(app));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(manager).addSensor(sensor);
		assertTrue(Gyroscope.isSupported(app));
		Gyroscope gyroscope = new Gyroscope(app);
		gyroscope.setGyroscopeListener((x, y, z) -> changes.add(new float[] { x, y, z }));
		gyroscope.startListening(SensorManager.SENSOR_DELAY_GAME);
		assertTrue(gyroscope.isListening());
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 1, 0.1f, 0.2f, 0.3f));
		assertArrayEquals(new float[] { 0.1f, 0.2f, 0.3f }, changes.get(0), 0.0001f);
		gyroscope.stopListening();
		// This event comes after stopListening, so it must not reach the listener, and the count
		// stays at 1.
		shadowOf(manager).sendSensorEventToListeners(event(sensor, 2, 1, 1, 1));
		assertEquals(1, changes.size());
	}
}
