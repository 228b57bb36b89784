/*
 * Wraps the device's default accelerometer. Once listening, each sensor event is forwarded to the
 * listener as x, y, z, and is first checked for a shake when shake detection is on. A shake is an
 * absolute change in the sum of the three axes, per millisecond between events, above
 * shakeThreshold. It is reported at most once per shakeInterval. The previous reading and
 * timestamp are kept between events for that comparison.
 */
package norrania.nJoy.Sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Accelerometer implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor accelerometer;
	
	private boolean listening = false;
	private boolean detectShake = false;
	
	private long lastUpdate;
	private long lastShake;
	
	private float x;
	private float y;
	private float z;
	private float lastX;
	private float lastY;
	private float lastZ;
	
	/**
	 * Nanoseconds, the unit of SensorEvent.timestamp.
	 */
	public long shakeInterval;	
	public float shakeThreshold;
	
	private AccelerometerListener listener;
	
	public Accelerometer( Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Defaults to one second between shake reports and a threshold of 0.53 in the
		// per-millisecond units computed in onSensorChanged.
		setShakeSettings(1000, 0.53f);
	}
	public void setAccelerometerListener(AccelerometerListener listener) {
		this.listener = listener;
	}
	public void removeAccelerometerListener(){
		this.listener = null;
	}
	public void startListening(int DelayType) {
		sensorManager.registerListener(this, accelerometer, DelayType);
		listening = true;
	}
	public void stopListening() {
		sensorManager.unregisterListener(this);
		listening = false;
	}
	public boolean isListening() {
		return listening;
	}

	public void enableShakeDetection() {
		detectShake = true;
	}
	public void disableShakeDetection() {
		detectShake = false;
	}
	public void setShakeSettings(int interval,float threshold) {
		// Converts ms to ns to match event.timestamp, in long arithmetic so that no interval
		// overflows.
		shakeInterval = (long) Math.pow(10, 6) * interval;  
		shakeThreshold = threshold;
	}
	public static boolean isSupported(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return sensor != null;
	}
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		// Pas besoin...
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// With no listener the whole event is dropped, and the stored previous reading is not
		// updated either.
		if (listener != null) {
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			long actualTime = event.timestamp;
			
			if (detectShake) {
				// Shake check
				
				long timeDiff = actualTime - lastUpdate;
				// Skips the division below when the timestamps give no positive gap.
				if ( timeDiff > 0) {
					// Blocks further reports until shakeInterval nanoseconds have passed since the
					// last reported shake.
					if ( (actualTime - lastShake) >= shakeInterval ) {
						// The 1e-6 factor turns the nanosecond gap into milliseconds. For example,
						// a sum change of 10 over 20,000,000 ns gives 10 / 20 = 0.5, below the
						// default 0.53.
						float speed = java.lang.Math.abs(x + y + z - lastX - lastY - lastZ) / (float) (Math.pow(10, -6) * timeDiff);
						if ( speed > shakeThreshold ) {
							lastShake = actualTime;
							listener.onAccelerometerShakeDetected(speed);
						}
					}
				}
				// Saved whether or not a shake fired, so the next event compares against this one;
				// readings are only tracked while detection is on.
				lastX = x;
				lastY = y;
				lastZ = z;
				lastUpdate = actualTime;
				// Shake check end
			}
			// Runs for every event that reaches here, after any shake callback.
			listener.onAccelerometerChange(x, y, z);
		}
	}
	public interface AccelerometerListener {
		public void onAccelerometerChange(float x, float y, float z);
		public void onAccelerometerShakeDetected(float speed);
	}
}
