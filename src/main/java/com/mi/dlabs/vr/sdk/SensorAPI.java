/*
 * Bridges sensor samples from the USB sensor box to native fusion code. initSensors, which runs
 * its setup only once until uninitSensor is called, sets up OtgTools with the shared MiSensorAPI
 * instance as the USB callback, reports whether the box is present, and starts the native sensor
 * in one of two modes. setQuat stores each sample in a shared buffer and wakes a background
 * thread, started by startUpdateData, which forwards samples with a new timestamp to
 * nativeUpdateSensorData. stopUpdateData clears the run flag and wakes that thread so it ends.
 */
package com.mi.dlabs.vr.sdk;

import android.content.Context;
import android.util.Log;

public class SensorAPI  implements UsbTools.CallBack {
    /**
     * The single shared instance, and the callback that UsbTools delivers samples to.
     */
    public static SensorAPI MiSensorAPI = new SensorAPI();

    private static boolean isInited = false;
    /**
     * Volatile because the fusion thread reads it while other threads set it.
     */
    private static volatile boolean isFusionThreadStart = false;
    private Context mContext = null;
    /**
     * Holds accelerometer x, y, z then gyroscope x, y, z; this array is also the lock and wait
     * object shared by setQuat and the fusion thread.
     */
    private float[] sensorData = {0,0,0,0,0,0};
    private int sensortime = 0;
    private byte keyCode = 0;

    public static void initSensors(Context context) {
        if(!isInited) {
            Log.v("HMD","initSensors");
            isInited = true;
            OtgTools.getInstance(context).initTools(MiSensorAPI);
            MiSensorAPI.setSensorBoxStatus(OtgTools.getInstance(context).isDeviceExist());

            // Pushes a sample of all -1 values with key code 0 before the native sensor starts.
            nativeUpdateSensorData(-1, -1, -1, -1, -1, -1, (byte)0, -1);
            // Passes 1 when isDeviceExist finds the device and 0 otherwise.
            if (OtgTools.getInstance(context).isDeviceExist()) {
                nativeInitSensor(1);
            } else {
                nativeInitSensor(0);
            }
        }
    }


    public static void resetHeading() {
        // Sets the native heading to 0 degrees.
        nativesetHeadingdegree(0.0);
    }

    public static boolean isSensorsInited() { return isInited; }

    public static void uninitSensor() {
        if(isInited) {
            // Clearing the flag first lets a later initSensors run the full setup again.
            isInited = false;
            nativeUninitSensor();
            MiSensorAPI.stopUpdateData();
            OtgTools.getInstance(MiSensorAPI.mContext).unInitTools();
        }
    }

    public static native void nativeUpdateSensorData(float x, float y, float z, float x1, float y1, float z1, byte keyCode, int timeStamp);
    public static native void nativesetDataLogStatus(boolean isDataLog);
    public static native double nativegetHeadingdegree();
    public static native void nativesetHeadingdegree(double degree);
    public static native void nativeResetSensor();
    public static native void nativeBeginCalibration();
    public static native void nativeEndCalibration();
    public static native float[] nativeGetCalibrationValueofGyro();
    public static native void nativeSetCalibrationValueofGyro(float x, float y, float z);
    public static native void nativeSetCalibrationValueofAcc(float x, float y, float z);
    public static native void nativeSetCrossMatrixOfGyro(float[] m);
    public static native void nativeSetCrossMatrixOfAcc(float[] m);
    public static native int nativeGetCalibrationProgress();

    private static native void nativeInitSensor(int usbDataOr360Data);
    private static native void nativeUninitSensor();
    private static native void nativeSetSensorBoxStatus(boolean connected);

    @Override
    public void setQuat(float accx, float accy, float accz, float gyrox, float gyroy, float gyroz, byte keycode, int sensorTimeStamp) {
        // Writing under the lock keeps the fusion thread from reading a half-updated sample; each
        // call overwrites the previous values, so only the latest sample is kept.
        synchronized(sensorData) {
            sensorData[0] = accx;
            sensorData[1] = accy;
            sensorData[2] = accz;
            sensorData[3] = gyrox;
            sensorData[4] = gyroy;
            sensorData[5] = gyroz;
            keyCode = keycode;
            sensortime = sensorTimeStamp;
            sensorData.notify();
        }
    }


    public void setSensorBoxStatus(boolean connected) {
        nativeSetSensorBoxStatus(connected);
    }

    public void startUpdateData() {
        Log.v("HMD", "startUpdateData");
        if(!isFusionThreadStart) {
            isFusionThreadStart = true;
            new UpdateFusionThread().start();
        }
    }

    public void stopUpdateData() {
        Log.v("HMD", "stopUpdateData");
        isFusionThreadStart = false;
        // Wakes the fusion thread even when no more samples arrive, so it sees the flag and ends.
        synchronized(sensorData) {
            sensorData.notify();
        }
    }

    class UpdateFusionThread extends Thread {
        @Override
        public void run() {
            super.run();
            int lastTime = 0;
            try {
                while(isFusionThreadStart) {
                    // Wait for setQuat to deliver a new sample, forward it only if its timestamp changed
                    synchronized(sensorData) {
                        sensorData.wait();
                        int currentTime = sensortime;
                        // Skips repeats of the last forwarded timestamp; because lastTime starts
                        // at 0, samples with timestamps 0, 7, 7 and 8 forward only 7 and 8.
                        if(lastTime != currentTime){
                            lastTime = currentTime;
                            nativeUpdateSensorData(
                                    sensorData[0], sensorData[1], sensorData[2],
                                    sensorData[3], sensorData[4], sensorData[5],
                                    keyCode,
                                    sensortime);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop; the thread logs it and exits.
                Log.e("HMD","UpdateFusionThread wait error");
            }
        }
    }
}
