/*
 * Wraps a bound remote VR system service in a singleton and turns each remote call into a plain
 * method that returns a fallback value when the call cannot be made. initSystemService binds to a
 * fixed service component. The connection callback stores the returned interface and wakes any
 * thread waiting in blockingWaitSystemServiceBinded. Every forwarding method first calls that
 * wait, then checks mVRService for null, and catches RemoteException, so callers get a default
 * such as 0, -1, null or an empty value instead of an exception. releaseSystemService unbinds and
 * resets the shared state so that a later initSystemService binds again.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.mi.dlabs.vr.IVRService;

import java.util.List;

public class VrServiceClient {
    private static final String TAG = "VrServiceClient";
    /**
     * Package and class of the service component; systemServiceExists and initSystemService both
     * target exactly this pair.
     */
    private static final String VR_SERVICE_PACKAGE_NAME  = "com.mi.dlabs.vr";
    private static final String VR_SERVICE_CLASS_NAME    = "com.mi.dlabs.vr.VRService";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VrServiceClient sInstance = null;

    private Context mApplicationContext = null;
    private ServiceConnection mServiceConnection = null;
    /**
     * Set on the main thread by the connection callback and read on caller threads, hence
     * volatile; null means not yet bound, disconnected or released.
     */
    private volatile IVRService mVRService = null;
    /**
     * True once the service is connected or the bind has failed, so it means waiting is over, not
     * that mVRService is usable; callers still check mVRService.
     */
    private volatile boolean    mInitialized = false;
    /**
     * Used only to wait for and signal the connection; mInitialized is checked again under it
     * before waiting.
     */
    private Object     mLock = new Object();

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity; the
     * one connection object is reused for every bind and unbind.
     */
    private VrServiceClient(Context context) {
        mApplicationContext = context.getApplicationContext();
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Written before the volatile mInitialized, so any thread that reads mInitialized
                // as true also sees this interface.
                mVRService = IVRService.Stub.asInterface(service);
                mInitialized = true;
                // notifyAll wakes every thread waiting in blockingWaitSystemServiceBinded, not
                // just one.
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding itself stays in place, so with BIND_AUTO_CREATE the system may
                // restart the service and call onServiceConnected again; clearing mInitialized
                // makes later calls wait again, up to the timeout, for that reconnect.
                mVRService = null;
                mInitialized = false;
            }
        };
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static VrServiceClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VrServiceClient(context);
        }
        return sInstance;
    }

    /**
     * Only asks the package manager whether the fixed component resolves as a service and does not
     * bind. For example, on a device without that package the list is empty and the result is
     * false.
     */
    public static boolean systemServiceExists(Context context) {
        Intent queryIntent = new Intent();
        queryIntent.setComponent(new ComponentName(VR_SERVICE_PACKAGE_NAME,
                VR_SERVICE_CLASS_NAME));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(queryIntent, 0);
        return !services.isEmpty();
    }

    /**
     * Does nothing once mInitialized is true, so it does not bind twice while connected; while a
     * bind is still pending, mInitialized is false and another call issues another bindService
     * with the same connection.
     */
    public void initSystemService() {
        if (!mInitialized) {
            Intent intent = new Intent();
            ComponentName component = new ComponentName(VR_SERVICE_PACKAGE_NAME, VR_SERVICE_CLASS_NAME);
            intent.setComponent(component);
            // A failed bind is marked initialized so callers do not wait for it
            if (!mApplicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                mInitialized = true;
            }
        }
    }

    public void blockingWaitSystemServiceBinded() {
        // Never blocks the main thread: onServiceConnected is delivered there, so waiting on it
        // could not end early and would only stall until the timeout.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            return;
        }
        // Fast path without taking the lock once connected or after a failed bind.
        if (mInitialized) {
            return;
        }
        // Waits at most 1000 ms. It ends early when onServiceConnected sets mInitialized and
        // calls notifyAll; otherwise the caller goes on and may find mVRService null.
        synchronized (mLock) {
            try {
                if (!mInitialized) {
                    mLock.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // wait clears the interrupt flag when it throws, so it is set again for the caller
                // to see.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Resets the state by hand because unbindService does not trigger onServiceDisconnected;
     * without the reset, initSystemService would skip the next bind.
     */
    public void releaseSystemService() {
        mApplicationContext.unbindService(mServiceConnection);
        mVRService = null;
        mInitialized = false;
    }

    /**
     * Returns 0 when the service grants the priority, -1 when no service is bound or the service
     * refuses, -2 on RemoteException and -3 on SecurityException. For example, a refused request
     * leaves result at its initial -1.
     */
    public int setThreadSchedFifo(Activity activity, int tid, int priority) {
        int result = -1;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "VRService not found");
        } else {
            try {
                boolean grantResult = mVRService.setThreadSchedFifo(tid, priority);
                if (grantResult) {
                    result = 0;
                    Log.d(TAG, "VRService set thread priority to " + priority);
                } else {
                    Log.d(TAG, "VRService failed to set thread priority");
                }
            } catch (RemoteException e) {
                result = -2;
            } catch (SecurityException e) {
                result = -3;
                Log.d(TAG, "Thread priority security exception");
            }
        }
        return result;
    }

    /**
     * Returns the service's own answer, or false when no service is bound or the remote call
     * throws.
     */
    public boolean setFreq(int cpuFreqLev, int gpuPwrLev) {
        boolean result = false;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                result = mVRService.setFreq(cpuFreqLev, gpuPwrLev);
            } catch (RemoteException ex) {
                Log.d(TAG, "relFreq api does not exist");
            }
        }
        return result;
    }

    /**
     * Same fallback as setFreq: false unless the service itself returns true.
     */
    public boolean relFreq() {
        boolean result = false;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                result = mVRService.relFreq();
            } catch (RemoteException ex) {
                Log.d(TAG, "relFreq api does not exist");
            }
        }
        return result;
    }

    /**
     * The request is dropped, with only a log line, when no service is bound or the call fails.
     */
    public void cpuSetAcquire(int core) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                mVRService.cpuSetAcquire(core);
            } catch (RemoteException ex) {
                Log.d(TAG, "cpuSetAcquire api does not exist");
            }
        }
    }

    public void cpuSetRelease() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                mVRService.cpuSetRelease();
            } catch (RemoteException ex) {
                Log.d(TAG, "cpuSetRelease api does not exist");
            }
        }
    }

    /**
     * 0 stands for no timestamp; it is returned when no service is bound or the remote call fails.
     */
    public long getVsyncTimeStamp() {
        blockingWaitSystemServiceBinded();
        long result = 0;
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                result = mVRService.getVsyncTimeStamp();
            } catch (RemoteException ex) {
                Log.d(TAG, "getVsyncTimeStamp api does not exist");
            }
        }
        return result;
    }

    /**
     * Returns 0 when no service is bound, and a RemoteException is caught without logging and also
     * gives 0, so 0 cannot tell a failure from a service that reports no levels.
     */
    public int getNumOfCpuFreqLev() {
        int result = 0;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "VRService was not found");
        } else {
            try {
                result = mVRService.getNumOfCpuFreqLev();
            }
            catch (RemoteException e) {
            }
        }
        return result;
    }

    /**
     * Same fallback rules as getNumOfCpuFreqLev.
     */
    public int getNumOfGpuFreqLev() {
        int result = 0;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "VRService was not found");
        } else {
            try {
                result = mVRService.getNumOfGpuFreqLev();
            }
            catch (RemoteException e) {
            }
        }
        return result;
    }

    /**
     * 0 is returned both for a missing service and for a failed remote call.
     */
    public int getPowerLevelState() {
        int result = 0;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService was not found");
        } else {
            try {
                result = mVRService.getPowerLevelState();
            } catch (RemoteException ex) {
                Log.d(TAG, "getPowerLevelState api does not exist");
            }
        }
        return result;
    }

    /**
     * The package name is passed on as given; nothing here checks that it names an installed app.
     */
    public void startVrApplication(String pkgName) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.launchVrActivity(pkgName);
            } catch (RemoteException ex) {
                Log.d(TAG, "startVrApplication api does not exist");
            }
        }
    }

    /**
     * -1 marks an unknown brightness when no service is bound or the call fails.
     */
    public int getVRBrightness() {
        int result = -1;
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getBrightness();
            } catch (RemoteException ex) {
                Log.d(TAG, "getBrightness api does not exist");
            }
        }
        return result;
    }

    /**
     * The value goes to the service without any range check here.
     */
    public void setVRBrightness(int data) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.setBrightness(data);
            } catch (RemoteException ex) {
                Log.d(TAG, "setBrightness api does not exist");
            }
        }
    }

    public void dismissPhoneCall() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.dismissPhoneCall();
            } catch (RemoteException ex) {
                Log.d(TAG, "dismiss phone call api does not exist");
            }
        }
    }

    public void mutePhoneCall() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.mutePhoneCall();
            } catch (RemoteException ex) {
                Log.d(TAG, "mute phone call api does not exist");
            }
        }
    }

    /**
     * Falls back to null, not an empty array, so callers must check for null.
     */
    public StatusBarNotification[] getNotifications() {
        blockingWaitSystemServiceBinded();
        StatusBarNotification[] result = null;
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getActivateNotifications();
            } catch (RemoteException ex) {
                Log.d(TAG, "setBrightness api does not exist");
            }
        }
        return result;
    }

    /**
     * Both strings are passed through unchanged.
     */
    public void setPairedRemoteControl(String hidName, String address) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.setPairedRemoteControl(hidName, address);
            } catch (RemoteException ex) {
                Log.d(TAG, "setPairedRemoteControl api does not exist");
            }
        }
    }

    /**
     * null when no service is bound or the call fails.
     */
    public String getPairedRemoteControlAddress() {
        blockingWaitSystemServiceBinded();
        String result = null;
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getPairedRemoteControlAddress();
            } catch (RemoteException ex) {
                Log.d(TAG, "getPairedRemoteControlAddress api does not exist");
            }
        }
        return result;
    }

    public String getPairedRemoteControlName() {
        blockingWaitSystemServiceBinded();
        String result = null;
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getPairedRemoteControlName();
            } catch (RemoteException ex) {
                Log.d(TAG, "getPairedRemoteControlName api does not exist");
            }
        }
        return result;
    }

    public void resumeRemoteControl() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.resumeRemoteControl();
            } catch (RemoteException ex) {
                Log.d(TAG, "resumeRemoteControl api does not exist");
            }
        }
    }

    public void pauseRemoteControl() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.pauseRemoteControl();
            } catch (RemoteException ex) {
                Log.d(TAG, "pauseRemoteControl api does not exist");
            }
        }
    }

    /**
     * Returns -3 when no service is bound or on remote failure; unlike most methods here it logs
     * at verbose level and returns straight from the try.
     */
    public int getRemoteControlState() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.v(TAG, "mVRService not found");
        } else {
            try {
                return mVRService.getRemoteControlStatus();
            } catch (RemoteException ex) {
                Log.v(TAG, "getRemoteControlState api does not exist");
            }
        }
        return -3;
    }

    /**
     * -1 when the level cannot be read.
     */
    public int getRemoteControlBatteryLevel() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.v(TAG, "mVRService not found");
        } else {
            try {
                return mVRService.getRemoteControlBatteryLevel();
            } catch (RemoteException ex) {
                Log.v(TAG, "getRemoteControlBatteryLevel api does not exist");
            }
        }
        return -1;
    }

    public void onBackToLauncher(String currentPackage) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.v(TAG, "mVRService not found");
        } else {
            try {
                mVRService.onBackToLauncher(currentPackage);
            } catch (RemoteException ex) {
                Log.v(TAG, "onBackToLauncher api does not exist");
            }
        }
    }

    /**
     * Starts from a zero-length array, so the no-service and remote-failure paths return an empty
     * array instead of null; on success the service's value is passed on as is.
     */
    public byte[] getRemoteControlData() {
        byte[] result = new byte[0];
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getRemoteControlData();
            } catch (RemoteException ex) {
                Log.d(TAG, "getRemoteControlData api does not exist");
            }
        }
        return result;
    }

    /**
     * The fallback here is an empty string, not null as in getPairedRemoteControlName.
     */
    public String getRemoteControlSoftwareVersion() {
        String result = "";
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getRemoteControlSoftwareVersion();
            } catch (RemoteException ex) {
                Log.d(TAG, "getRemoteControlSoftwareVersion api does not exist");
            }
        }
        return result;
    }

    /**
     * Same empty-string fallback as getRemoteControlSoftwareVersion.
     */
    public String getRemoteControlHardwareVersion() {
        String result = "";
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                result = mVRService.getRemoteControlHardwareVersion();
            } catch (RemoteException ex) {
                Log.d(TAG, "getRemoteControlHardwareVersion api does not exist");
            }
        }
        return result;
    }

    /**
     * Forwards the mounted flag to the service's HMD status callback.
     */
    public void onHmdMounted(boolean mounted) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.onHMDStatusChanged(mounted);
            } catch (RemoteException ex) {
                Log.d(TAG, "onHMDStatusChanged api does not exist");
            }
        }
    }

    public void requestHMDPermission() {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.requestHMDPermission();
            } catch (RemoteException ex) {
                Log.d(TAG, "requestHMDPermission api does not exist");
            }
        }
    }

    /**
     * The package name is forwarded unchecked.
     */
    public void grantPermissionsForApp(String packageName) {
        blockingWaitSystemServiceBinded();
        if (mVRService == null) {
            Log.d(TAG, "mVRService not found");
        } else {
            try {
                mVRService.grantPermissionsForVRApp(packageName);
            } catch (RemoteException ex) {
                Log.d(TAG, "grantPermissionsForVRApp api does not exist");
            }
        }
    }

}
