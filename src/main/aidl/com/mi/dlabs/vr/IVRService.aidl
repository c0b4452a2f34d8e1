package com.mi.dlabs.vr;

import android.service.notification.StatusBarNotification;

interface IVRService {
    boolean setThreadSchedFifo(int tid, int priority);
    boolean setFreq(int cpuFreqLev, int gpuPwrLev);
    boolean relFreq();
    void cpuSetAcquire(int core);
    void cpuSetRelease();
    long getVsyncTimeStamp();
    int getNumOfCpuFreqLev();
    int getNumOfGpuFreqLev();
    int getPowerLevelState();
    void launchVrActivity(String pkgName);
    int getBrightness();
    void setBrightness(int brightness);
    void dismissPhoneCall();
    void mutePhoneCall();
    StatusBarNotification[] getActivateNotifications();
    void setPairedRemoteControl(String hidName, String address);
    String getPairedRemoteControlAddress();
    String getPairedRemoteControlName();
    void resumeRemoteControl();
    void pauseRemoteControl();
    int getRemoteControlStatus();
    int getRemoteControlBatteryLevel();
    void onBackToLauncher(String currentPackage);
    byte[] getRemoteControlData();
    String getRemoteControlSoftwareVersion();
    String getRemoteControlHardwareVersion();
    void onHMDStatusChanged(boolean mounted);
    void requestHMDPermission();
    void grantPermissionsForVRApp(String packageName);
}
