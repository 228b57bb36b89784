/*
 * Wraps the device's default gyroscope. While registered, each sensor event is copied into x, y, z
 * and forwarded to the listener, if one is set. Starting and stopping toggles registration with
 * the sensor service and the listening flag together.
 */
package norrania.nJoy.Sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Gyroscope implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor gyroscope;
	
	private boolean listening = false;
	
	private float x;
	private float y;
	private float z;
	
	private GyroscopeListener listener;
	
	public Gyroscope( Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a gyroscope; isSupported checks for
		// that case.
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}
	public void setGyroscopeListener(GyroscopeListener listener) {
		this.listener = listener;
	}
	public void removeGyroscopeListener(){
		this.listener = null;
	}
	public void startListening(int DelayType) {
		sensorManager.registerListener(this, gyroscope, DelayType);
		listening = true;
	}
	public void stopListening() {
		// unregisterListener(this) detaches this object from every sensor it was registered for.
		sensorManager.unregisterListener(this);
		listening = false;
	}
	public boolean isListening() {
		return listening;
	}
	/**
	 * Uses its own lookup through the sensor service, so it can be called before creating an
	 * instance.
	 */
	public static boolean isSupported(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		return sensor != null;
	}
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		// Pas besoin...
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events that arrive while no listener is set are ignored.
		if (listener != null) {
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			listener.onGyroscopeChange(x, y, z);
			
		}
	}
	public interface GyroscopeListener {
		public void onGyroscopeChange(float x, float y, float z);
	}
}
