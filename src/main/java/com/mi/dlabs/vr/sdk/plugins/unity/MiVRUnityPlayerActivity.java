/*
 * Hosts the Unity player for a VR app: it loads the native plugin, hands Unity's rendering surface
 * to native code, and decides in onCreate whether to start in VR mode. When the system VR service
 * is present but no headset is attached, a waiting dialog is shown in portrait and onDocked later
 * dismisses it and turns VR mode back on. When the device is not compatible, a dialog is shown
 * whose button finishes the activity. The mVRMode flag is shared by onCreate, onResume, finish and
 * onDocked. Sensors, the system service and the receivers set up in onCreate are released in
 * onDestroy.
 */
package com.mi.dlabs.vr.sdk.plugins.unity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mi.dlabs.vr.sdk.BlackActivity;
import com.mi.dlabs.vr.sdk.DockReceiver;
import com.mi.dlabs.vr.sdk.OtgTools;
import com.mi.dlabs.vr.sdk.R;
import com.mi.dlabs.vr.sdk.SensorAPI;
import com.mi.dlabs.vr.sdk.VrLib;
import com.mi.dlabs.vr.sdk.VrServiceClient;
import com.mi.dlabs.vr.sdk.VrStats;
import com.mi.dlabs.vr.sdk.component.dialog.MiVrAlertDialog;
import com.unity3d.player.UnityPlayerActivity;

public class MiVRUnityPlayerActivity extends UnityPlayerActivity implements DockReceiver.DockEventListener {
    private static final String TAG;

    static {
    	// The process exits if the library fails to load, so nativeSurfaceChanged is never called
    	// without it.
    	try {
            System.loadLibrary("VRPlugin");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Native code library failed to load.\n" + e);
            System.exit(1);
        }
        // TAG is a blank final, so it must be assigned in this static block.
        TAG = MiVRUnityPlayerActivity.class.getName();
    }

	/**
	 * The dialog from onCreate, kept so onDocked can dismiss it; null when no dialog was shown.
	 */
	private MiVrAlertDialog mDialog = null;
	/**
	 * Starts true and is cleared when onCreate shows a dialog; it chooses the orientation and
	 * whether onResume and finish check for the headset.
	 */
	private boolean mVRMode = true;
	private VrStats mVrStats = null;
    /**
     * Set true at the end of a resume that does not finish, and cleared in onPause.
     */
    public boolean mIsAvailable = false;
    private VrLib.GlobalMenuReceiver mGlobalMenuReceiver;
    private BlackActivity.MountEventReceiver mMountEventReceiver;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be created here because onResume and onPause dereference it.
        mVrStats = new VrStats(this, VrStats.ENGINE_TYPE_UNITY);

        // find the SurfaceView Unity renders into
        View o = mUnityPlayer.getChildAt(0);

        SurfaceView s = null;
        // Follows only the first child at each level; s stays null when a ViewGroup has no
        // children or the first child is some other view.
        do {
            if (o instanceof SurfaceView) {
                s = (SurfaceView)o;
                break;
            }

            if (o instanceof ViewGroup) {
                o = ((ViewGroup)o).getChildAt(0);
            } else {
                break;
            }
        }
        while (o != null);

        // Without a SurfaceView the native side never receives a surface.
        if (s != null) {
            // add listener for the surface changes
            s.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
                // Only creation is forwarded to native code; size changes and destruction are
                // ignored.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // notify native code
                    nativeSurfaceChanged(holder.getSurface());
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // init system service
        VrServiceClient.getInstance(this).initSystemService();
        // If sensors are still not initialized later, onResume retries while in VR mode.
        SensorAPI.initSensors(getApplicationContext());
        // A simple HMD needs no headset check, so VR mode stays on.
        if (VrLib.isSimpleHMD(this)) {
            //do nothing
        } else if (VrLib.systemVRServiceAvailable(this)) {
            // The system VR service exists but no headset is attached, so the user is asked to
            // connect one.
            if (!OtgTools.getInstance(this).isDeviceExist()) {
                MiVrAlertDialog.Builder dialogBuilder = new MiVrAlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.waiting_for_hmd));
                dialogBuilder.setMessage(getResources().getString(R.string.hmd_notice));
                dialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mDialog = dialogBuilder.create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
                // Fires on every dismissal, including the one from onDocked; the activity finishes
                // unless a headset is attached by then.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!OtgTools.getInstance(MiVRUnityPlayerActivity.this).isDeviceExist()) {
                            finish();
                        }
                    }
                });
                // onDocked is called once a dock event arrives, which closes this dialog.
                DockReceiver.startDockReceiver(this);
                DockReceiver.addDockEventListener(this);
                // Keeps onResume from finishing the activity while it waits for the headset.
                mVRMode = false;
            }
        } else {
            // Neither a simple HMD nor the system VR service is available.
            MiVrAlertDialog.Builder dialogBuilder = new MiVrAlertDialog.Builder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.not_compatible_title));
            dialogBuilder.setMessage(getResources().getString(R.string.not_compatible_desc));
            dialogBuilder.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mDialog = dialogBuilder.create();
            mDialog.show();
            mVRMode = false;
        }

        VrLib.registerHmdReceivers(this);

        // Portrait while a dialog is shown; onDocked switches to landscape.
        if (!mVRMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mGlobalMenuReceiver = new VrLib.GlobalMenuReceiver(this);
        VrLib.registerGlobalMenuReceiver(this, mGlobalMenuReceiver);

        // Handles mount-handled and headset-disconnect broadcasts; it is unregistered in
        // onDestroy.
        mMountEventReceiver = new BlackActivity.MountEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BlackActivity.MOUNT_HANDLED_INTENT);
        intentFilter.addAction(DockReceiver.HMD_DISCONNECT);
        registerReceiver(mMountEventReceiver, intentFilter);
    }

    /**
     * Releases everything registered in onCreate; removing the dock listener also covers the case
     * where onDocked never ran.
     */
    protected void onDestroy() {
        super.onDestroy();
        SensorAPI.uninitSensor();
        VrServiceClient.getInstance(this).releaseSystemService();
        VrLib.unregisterGlobalMenuReceiver(this, mGlobalMenuReceiver);
        unregisterReceiver(mMountEventReceiver);
        VrLib.unregisterHmdReceivers(this);
        DockReceiver.removeDockEventListener(this);
    }

    protected void onPause() {
        mVrStats.onActivityPause();
        super.onPause();
        // Cleared after super.onPause, so the flag is still true while the superclass pauses.
        mIsAvailable = false;
    }
    
    protected void onResume() {
        Log.v(TAG, "onResume");
        mVrStats.onActivityResume();
        // In VR mode, a missing headset ends the activity instead of resuming it, and mIsAvailable
        // stays false; the framework still needs the call through to super.onResume().
        if (mVRMode && !VrLib.isSimpleHMD(this) && !OtgTools.getInstance(this).isDeviceExist()) {
            Log.e(TAG, "enter vr mode while device is not plugged, return");
            finish();
            super.onResume();
        } else {
            // Retries the sensor setup from onCreate, which may not have completed.
            if (mVRMode && !SensorAPI.isSensorsInited()) {
                Log.v(TAG, "try to init sensors");
                SensorAPI.initSensors(getApplicationContext());
            }
            super.onResume();
            mIsAvailable = true;
        }
    }

    /**
     * In VR mode with a headset attached, returns to the launcher before finishing, unless this
     * package is the one named in the check.
     */
    public void finish() {
        if (mVRMode && !getPackageName().equals("com.mi.dlabs.vr.thor")) {
            if (OtgTools.getInstance(this).isDeviceExist()) {
                VrLib.goBackToLauncher(this);
            }
        }
        super.finish();
    }
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Called by DockReceiver when a headset docks: the dismissal triggers the listener set in
     * onCreate, and landscape is requested only if a dialog was showing.
     */
    public void onDocked() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
    	
		// Stops further dock events; the next onResume runs the VR-mode headset check.
		DockReceiver.removeDockEventListener(this);
		mVRMode = true;
    }

    /**
     * A RESULT_OK reply whose RecenterOrientation extra is true resets the sensor heading; other
     * results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
    		Bundle extras = data.getExtras();
    		boolean bCenter = extras.getBoolean("RecenterOrientation", false);
			if (bCenter) SensorAPI.resetHeading();
    	}
    }

	/**
	 * Looks up a string resource by name in this app's package; an unknown key logs a message and
	 * returns an empty string, e.g. "missing_key" gives "".
	 */
	public String getLocalizedString(String key) {
		String outString = "";
        //	1. get resource id by key
        int id = this.getResources().getIdentifier(key, "string", this.getPackageName());

        if (id == 0) {
            Log.v("VrLocale", key + " is not a valid resource id!!");
        } else {
            outString = this.getResources().getText(id).toString();
        }
        return outString;
	}

    /**
     * Implemented in the VRPlugin library loaded by the static block.
     */
    public native void nativeSurfaceChanged(Surface s);
}
