/*
 * Keeps a full-screen, zero-brightness screen in front of the VR view while the headset is off the
 * head, and closes it once a mount broadcast reports the headset on the head or the headset
 * disconnects. handleMountEvent passes the mount state to VrServiceClient and rebroadcasts it as
 * MOUNT_HANDLED_INTENT. Two receivers consume that broadcast: the one inside the black activity,
 * and MountEventReceiver attached to a running VR activity. When the headset comes off,
 * MountEventReceiver dims the host window, stops the IMU and, after one second, launches the black
 * screen through startActivity. startActivity picks GMenuBlackActivity when the process name ends
 * in "gmenu".
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.mi.dlabs.vr.sdk.plugins.unity.MiVRUnityPlayerActivity;

public class BlackActivity extends Activity {

    static {
        // Runs once when the class is initialized, before any instance or static helper of this
        // class is used.
        System.loadLibrary("vrcore");
    }

    private final static String TAG = "BlackActivity";
    /**
     * Finishes currentActivity rather than this, so a subclass that sets currentActivity
     * differently closes that activity instead.
     */
    protected BroadcastReceiver mountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(MOUNT_HANDLED_INTENT.equals(intent.getAction())) {
                boolean bonHead = intent.getBooleanExtra(INTENT_EXTRA_ONHEAD, false);
                if (bonHead) {
                    // Only an on-head report closes the screen; an off-head report leaves it up.
                    // The zero transition removes the exit animation so no frame of it flashes in
                    // the headset.
                    currentActivity.finish();
                    currentActivity.overridePendingTransition(0,0);
                }
            }else if(intent.getAction() != null && intent.getAction().equals(DockReceiver.HMD_DISCONNECT)){
                currentActivity.finish();
            }
        }
    };

    /**
     * Assigned at the end of onCreate, so the receiver must not fire before creation completes.
     */
    protected Activity currentActivity;

    public static String MOUNT_HANDLED_INTENT = "com.mi.vr.intent.action.mounted";
    public static String INTENT_EXTRA_ONHEAD = "com.mi.vr.intent.extra.onhead";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A brightness of 0 asks for the darkest setting. Keep-screen-on stops the timeout from
        // switching the display off while it is black.
        params.screenBrightness = 0.0f;
        params.buttonBrightness = 0.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setAttributes(params);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MOUNT_HANDLED_INTENT);
        filter.addAction(DockReceiver.HMD_DISCONNECT);
        // Registered here and unregistered in onDestroy; the two must stay paired or Android
        // reports a leaked receiver.
        registerReceiver(mountReceiver, filter);

        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mountReceiver);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A value of -1 drops the window override so the user's normal brightness returns when the
        // black screen closes.
        params.screenBrightness = -1.0f;
        params.buttonBrightness = -1.0f;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isOnHead returns a Boolean where null means unknown. Checking here also handles a mount
        // that happened before onCreate registered the receiver.
        if (UsbTools.isOnHead() != null && UsbTools.isOnHead()){
            finish();
        }
    }

    /**
     * Does nothing while the mount state is unknown (null). Otherwise both receivers learn the
     * state through the broadcast extra.
     */
    public static void handleMountEvent(Context context) {
        if (UsbTools.isOnHead() != null) {
            VrServiceClient.getInstance(context).onHmdMounted(UsbTools.isOnHead());
            Intent i = new Intent();
            i.setAction(MOUNT_HANDLED_INTENT);
            i.putExtra(INTENT_EXTRA_ONHEAD, UsbTools.isOnHead());
            context.sendBroadcast(i);
        }
    }

    public static void startActivity(Context context) {
        Intent intent = null;
        if(isGMenuProcess(context)){
            intent = new Intent(context, GMenuBlackActivity.class);
        }else{
            intent = new Intent(context, BlackActivity.class);
        }
        // NEW_TASK is needed because the context may be a non-activity context, such as the one a
        // receiver gets.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void requestFinishActivity(Context context) {
        if (UsbTools.isOnHead() != null) {
            Intent i = new Intent();
            i.setAction(MOUNT_HANDLED_INTENT);
            i.putExtra(INTENT_EXTRA_ONHEAD, UsbTools.isOnHead());
            context.sendBroadcast(i);
        }
    }

    /**
     * Bound to one host activity; its Handler runs on that activity's main looper, so the delayed
     * launch and window changes happen on the UI thread.
     */
    public static class MountEventReceiver extends BroadcastReceiver {

        public MountEventReceiver(Activity activity) {
            this.mActivity = activity;
            this.mHandler = new Handler(activity.getMainLooper());
        }

        private Activity mActivity;
        private final Handler mHandler;
        // The black screen still pending from the last off-head event, so a later one replaces it.
        private Runnable mPendingBlackScreen;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(MOUNT_HANDLED_INTENT.equals(intent.getAction())){
                if(UsbTools.isOnHead()==null)
                    return;

                WindowManager.LayoutParams layoutParams;
                layoutParams = mActivity.getWindow().getAttributes();

                // On the head: restore normal brightness, reset the head sensor and the controller
                // yaw (ControllerAdapter re-centres on its next packets), then request data again.
                if(UsbTools.isOnHead()){
                    layoutParams.screenBrightness = -1.0f;
                    layoutParams.buttonBrightness = -1.0f;
                    SensorAPI.nativeResetSensor();
                    ControllerAdapter.resetYawOrientation();
                    ServiceMgr.getInstance().requestData();
                }else{
                    layoutParams.screenBrightness = 0.0f;
                    layoutParams.buttonBrightness = 0.0f;
                    ServiceMgr.getInstance().stopIMU();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean isCurActivityAvailable = false;
                            if(mActivity instanceof VrActivity){
                                isCurActivityAvailable = ((VrActivity)mActivity).mIsAvailable;
                            }else if(mActivity instanceof MiVRUnityPlayerActivity){
                                isCurActivityAvailable = ((MiVRUnityPlayerActivity)mActivity).mIsAvailable;
                            }
                            // The state is checked again after the delay, so putting the headset
                            // back on within one second cancels the launch. A host that is neither
                            // VrActivity nor MiVRUnityPlayerActivity counts as unavailable and
                            // never gets the black screen.
                            if(!UsbTools.isOnHead() && isCurActivityAvailable){
                                startActivity(mActivity);
                            }
                        }
                    };
                    // Only the most recent off-head event keeps a pending launch; an earlier one
                    // is dropped.
                    mHandler.removeCallbacks(mPendingBlackScreen);
                    mPendingBlackScreen = runnable;
                    mHandler.postDelayed(runnable, 1000);
                }
                mActivity.getWindow().setAttributes(layoutParams);
            }else if(intent.getAction() != null && intent.getAction().equals(DockReceiver.HMD_DISCONNECT)){
                mActivity.finish();
            }
        }
    }

    private static boolean isGMenuProcess(Context context){
        // If the own process is not found, the name is "", so the plain BlackActivity is used.
        return getCurrentProcessName(context).endsWith("gmenu");
    }

    /**
     * Matches the current pid against the running-process list and returns "" when there is no
     * match.
     */
    private static String getCurrentProcessName(Context context){
        String currentProcessName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            Log.d(TAG,"current process is " + process.processName);
            if(process.pid == pid){
                currentProcessName = process.processName;
                break;
            }
        }
        return currentProcessName;
    }
}
