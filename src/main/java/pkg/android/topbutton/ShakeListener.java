package pkg.android.topbutton;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction and reports a shake: a sharp change of
 * acceleration between two readings, not the steady pull of gravity on a phone at rest.
 */
public class ShakeListener implements SensorEventListener
{
    // Change of acceleration between two readings, in m/s², that counts as a shake.
    private static final float SHAKE_THRESHOLD = 15f;
    private final SensorManager mSensorManager;
    private OnShakeListener mOnShakeListener = null;
    private float[] mLastValues = null;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device with no accelerometer leaves the listener quiet.
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mOnShakeListener = listener;
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values.clone();
        if (mLastValues != null) {
            float dx = values[0] - mLastValues[0];
            float dy = values[1] - mLastValues[1];
            float dz = values[2] - mLastValues[2];
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) > SHAKE_THRESHOLD && mOnShakeListener != null) {
                mOnShakeListener.onShake();
            }
        }
        mLastValues = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
