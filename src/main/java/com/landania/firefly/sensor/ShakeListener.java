package com.landania.firefly.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：创建时注册加速度传感器，加速度变化超过阈值时回调 onShake，stop() 注销
 */
public class ShakeListener implements SensorEventListener {
    /**
     * Sum of the absolute per-axis changes between two readings, in m/s². For example, changes of
     * 8, 5 and 2.2 add up to 15.2, which is above 15 and counts as a shake.
     */
    private static final float SPEED_THRESHOLD = 15f;
    /**
     * At most one onShake call per second, since the gap between calls must exceed 1000 ms.
     */
    private static final long MIN_INTERVAL_MS = 1000;

    public interface OnShakeListener {
        void onShake();
    }

    private SensorManager mSensorManager;
    private OnShakeListener mListener;
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private boolean mHasLast;
    private long mLastShakeTime;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Listening starts in the constructor; stop() must be called to release the sensor.
        start();
    }

    public void start() {
        if (mSensorManager != null) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The first reading only seeds the last values, so no shake can fire on it.
        if (mHasLast) {
            float delta = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
            long now = System.currentTimeMillis();
            if (delta > SPEED_THRESHOLD && now - mLastShakeTime > MIN_INTERVAL_MS) {
                // The time is recorded even when no listener is set, so the interval still
                // applies.
                mLastShakeTime = now;
                if (mListener != null) {
                    mListener.onShake();
                }
            }
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mHasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
