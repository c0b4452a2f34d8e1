// Stand-in for the system VR service (package com.mi.dlabs.vr), another program on the phone that
// is not rebuilt. It keeps what it is given and answers with it, holds the controller state that a
// run sets on it, and logs each call.
package com.mi.dlabs.vr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VRService extends Service {
    private static final String TAG = "VRService";
    public static final int CPU_FREQ_LEVELS = 4;
    public static final int GPU_FREQ_LEVELS = 4;

    // what the app gives it
    public int brightness = 128;
    public String pairedName;
    public String pairedAddress;
    public boolean remoteControlPaused;
    public Boolean mounted;
    public boolean hmdPermissionRequested;
    public final List<String> grantedPackages = new ArrayList<>();
    public String launchedPackage;
    public String backToLauncherFrom;
    public int cpuLevel = -1;
    public int gpuLevel = -1;
    public int acquiredCore = -1;
    public boolean callDismissed;
    public boolean callMuted;

    // what a run sets: the controller and the phone
    public byte[] remoteControlData = new byte[0];
    public int remoteControlStatus = 0;
    public int remoteControlBattery = 100;
    public String softwareVersion = "";
    public String hardwareVersion = "";
    public int powerLevelState = 0;
    public StatusBarNotification[] notifications = new StatusBarNotification[0];

    private final IVRService.Stub mBinder = new IVRService.Stub() {
        @Override
        public boolean setThreadSchedFifo(int tid, int priority) {
            Log.i(TAG, "setThreadSchedFifo " + tid + " " + priority);
            return priority >= 1 && priority <= 99;
        }

        @Override
        public boolean setFreq(int cpuFreqLev, int gpuPwrLev) {
            Log.i(TAG, "setFreq " + cpuFreqLev + " " + gpuPwrLev);
            if (cpuFreqLev < 0 || cpuFreqLev >= CPU_FREQ_LEVELS || gpuPwrLev < 0 || gpuPwrLev >= GPU_FREQ_LEVELS) {
                return false;
            }
            cpuLevel = cpuFreqLev;
            gpuLevel = gpuPwrLev;
            return true;
        }

        @Override
        public boolean relFreq() {
            Log.i(TAG, "relFreq");
            cpuLevel = -1;
            gpuLevel = -1;
            return true;
        }

        @Override
        public void cpuSetAcquire(int core) {
            Log.i(TAG, "cpuSetAcquire " + core);
            acquiredCore = core;
        }

        @Override
        public void cpuSetRelease() {
            Log.i(TAG, "cpuSetRelease");
            acquiredCore = -1;
        }

        @Override
        public long getVsyncTimeStamp() {
            Log.i(TAG, "getVsyncTimeStamp");
            return System.nanoTime();
        }

        @Override
        public int getNumOfCpuFreqLev() {
            Log.i(TAG, "getNumOfCpuFreqLev");
            return CPU_FREQ_LEVELS;
        }

        @Override
        public int getNumOfGpuFreqLev() {
            Log.i(TAG, "getNumOfGpuFreqLev");
            return GPU_FREQ_LEVELS;
        }

        @Override
        public int getPowerLevelState() {
            Log.i(TAG, "getPowerLevelState");
            return powerLevelState;
        }

        @Override
        public void launchVrActivity(String pkgName) {
            Log.i(TAG, "launchVrActivity " + pkgName);
            launchedPackage = pkgName;
        }

        @Override
        public int getBrightness() {
            Log.i(TAG, "getBrightness");
            return brightness;
        }

        @Override
        public void setBrightness(int value) {
            Log.i(TAG, "setBrightness " + value);
            brightness = value;
        }

        @Override
        public void dismissPhoneCall() {
            Log.i(TAG, "dismissPhoneCall");
            callDismissed = true;
        }

        @Override
        public void mutePhoneCall() {
            Log.i(TAG, "mutePhoneCall");
            callMuted = true;
        }

        @Override
        public StatusBarNotification[] getActivateNotifications() {
            Log.i(TAG, "getActivateNotifications");
            return notifications;
        }

        @Override
        public void setPairedRemoteControl(String hidName, String address) {
            Log.i(TAG, "setPairedRemoteControl " + hidName + " " + address);
            pairedName = hidName;
            pairedAddress = address;
        }

        @Override
        public String getPairedRemoteControlAddress() {
            Log.i(TAG, "getPairedRemoteControlAddress");
            return pairedAddress;
        }

        @Override
        public String getPairedRemoteControlName() {
            Log.i(TAG, "getPairedRemoteControlName");
            return pairedName;
        }

        @Override
        public void resumeRemoteControl() {
            Log.i(TAG, "resumeRemoteControl");
            remoteControlPaused = false;
        }

        @Override
        public void pauseRemoteControl() {
            Log.i(TAG, "pauseRemoteControl");
            remoteControlPaused = true;
        }

        @Override
        public int getRemoteControlStatus() {
            Log.i(TAG, "getRemoteControlStatus");
            return remoteControlStatus;
        }

        @Override
        public int getRemoteControlBatteryLevel() {
            Log.i(TAG, "getRemoteControlBatteryLevel");
            return remoteControlBattery;
        }

        @Override
        public void onBackToLauncher(String currentPackage) {
            Log.i(TAG, "onBackToLauncher " + currentPackage);
            backToLauncherFrom = currentPackage;
        }

        @Override
        public byte[] getRemoteControlData() {
            Log.i(TAG, "getRemoteControlData");
            return remoteControlData;
        }

        @Override
        public String getRemoteControlSoftwareVersion() {
            Log.i(TAG, "getRemoteControlSoftwareVersion");
            return softwareVersion;
        }

        @Override
        public String getRemoteControlHardwareVersion() {
            Log.i(TAG, "getRemoteControlHardwareVersion");
            return hardwareVersion;
        }

        @Override
        public void onHMDStatusChanged(boolean isMounted) {
            Log.i(TAG, "onHMDStatusChanged " + isMounted);
            mounted = isMounted;
        }

        @Override
        public void requestHMDPermission() {
            Log.i(TAG, "requestHMDPermission");
            hmdPermissionRequested = true;
        }

        @Override
        public void grantPermissionsForVRApp(String packageName) {
            Log.i(TAG, "grantPermissionsForVRApp " + packageName);
            grantedPackages.add(packageName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
