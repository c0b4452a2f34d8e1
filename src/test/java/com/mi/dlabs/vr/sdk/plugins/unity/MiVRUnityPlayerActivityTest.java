/*
 * Launches MiVRUnityPlayerActivity under Robolectric with different parts of the phone present,
 * and checks which way it starts and how it winds down. With the VR service installed and the
 * sensor box attached, it goes straight to VR mode. With the service but no box, it shows a
 * waiting dialog until an HMD_CONNECT broadcast; with no service, it shows a not-compatible
 * dialog. Both dialogs stay in portrait, and simple-HMD metadata skips both checks. Native calls
 * are checked as the strings recorded in AppState.nativeCalls(), and receivers through the shadow
 * application's registered list.
 */
package com.mi.dlabs.vr.sdk.plugins.unity;

import static com.mi.dlabs.vr.sdk.AppState.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.mi.dlabs.vr.VRService;
import com.mi.dlabs.vr.host.Phone;
import com.mi.dlabs.vr.sdk.AppState;
import com.mi.dlabs.vr.sdk.BlackActivity;
import com.mi.dlabs.vr.sdk.DockReceiver;
import com.mi.dlabs.vr.sdk.NetworkReceiver;
import com.mi.dlabs.vr.sdk.NotificationReceiver;
import com.mi.dlabs.vr.sdk.R;
import com.mi.dlabs.vr.sdk.UsbBroadcastReceiver;
import com.mi.dlabs.vr.sdk.VrLib;
import com.mi.dlabs.vr.sdk.VrStats;
import com.mi.dlabs.vr.sensorbox.SensorBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MiVRUnityPlayerActivityTest {
    /** What create registers and destroy releases. */
    private static final List<Class<?>> RECEIVERS = List.of(NetworkReceiver.class, NotificationReceiver.class,
            VrLib.GlobalMenuReceiver.class, BlackActivity.MountEventReceiver.class, UsbBroadcastReceiver.class);
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test begins from reset SDK state, before anything is installed.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the activity through create, start and resume with whatever the test has installed so
     * far; this helper installs nothing itself.
     */
    private ActivityController<MiVRUnityPlayerActivity> launch() {
        return Robolectric.buildActivity(MiVRUnityPlayerActivity.class).setup();
    }

    /**
     * The VR service and the sensor box are both put in place before setup, because the launch
     * checks run within setup and VR mode needs both.
     */
    private <T extends MiVRUnityPlayerActivity> T launchInVrMode(Class<T> activityClass) {
        Phone.installVrService(app);
        Phone.attachSensorBox(app);
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /**
     * Collects classes rather than instances, so the comparison with RECEIVERS does not depend on
     * which objects the activity made; several receivers of one class count once.
     */
    private Set<Class<?>> registeredReceivers() {
        Set<Class<?>> classes = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            classes.add(wrapper.getBroadcastReceiver().getClass());
        }
        return classes;
    }

    /**
     * A missing view, or one that is not a TextView, throws and so fails the test.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithHeadsetAndServiceEntersVrMode() {
        MiVRUnityPlayerActivity activity = launchInVrMode(MiVRUnityPlayerActivity.class);

        // Neither the waiting dialog nor the not-compatible dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(nativeCalls().contains("nativeInitSensor 1"));
        assertTrue(registeredReceivers().containsAll(RECEIVERS));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The surface is the first child of the player view, which is itself the first child of
        // the content view.
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls surfaceCreated on each callback the activity registered on the shadow's
        // FakeSurfaceHolder, as a real surface would; the native call that follows carries null as
        // the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(nativeCalls().contains("nativeSurfaceChanged null"));
    }

    /** The engine's player view with a plain view ahead of its SurfaceView. */
    public static class PlainViewFirstActivity extends MiVRUnityPlayerActivity {
        /**
         * A plain view is put at index 0 of the player view before it becomes the content, so the
         * test below shows that launch still reaches VR mode when the SurfaceView is not the first
         * child.
         */
        @Override
        public void setContentView(View view) {
            ((ViewGroup) view).addView(new View(this), 0);
            super.setContentView(view);
        }
    }

    @Test
    public void launchWithPlainViewFirstInPlayerStillStarts() {
        MiVRUnityPlayerActivity activity = launchInVrMode(PlainViewFirstActivity.class);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(nativeCalls().contains("nativeInitSensor 1"));
    }

    @Test
    public void launchWithoutHeadsetWaitsForDocking() {
        VRService service = Phone.installVrService(app);
        // With the service but no sensor box, the launch stops at the waiting dialog in portrait.
        ActivityController<MiVRUnityPlayerActivity> controller = launch();
        MiVRUnityPlayerActivity activity = controller.get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Waiting for the headset", text(dialog, R.id.alertTitle));
        assertEquals("Connect the headset to the phone to continue.", text(dialog, R.id.message));
        assertEquals("Cancel", text(dialog, R.id.button3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Turning the phone is a configuration change that the activity takes itself.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // The same instance and the same dialog, still showing, mean the wait survives the
        // rotation instead of the activity being recreated.
        assertSame(activity, controller.get());
        assertFalse(activity.isDestroyed());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        // The box is attached first, so the headset is present when the connect event is handled;
        // Phone.broadcast idles the looper, so the receiver has already run by the next check.
        Phone.attachSensorBox(app);
        Phone.broadcast(app, new Intent(DockReceiver.HMD_CONNECT));

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // VR mode is on: finishing now goes back to the launcher through the VR service.
        activity.finish();
        assertEquals(app.getPackageName(), service.backToLauncherFrom);
    }

    @Test
    public void cancelWhileWaitingForHeadsetFinishes() {
        Phone.installVrService(app);
        MiVRUnityPlayerActivity activity = launch().get();

        // Pressing Cancel, the button3 view, dismisses the dialog and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchWithoutVrServiceIsNotCompatible() {
        // Nothing is installed, so the dialog reports the missing VR service, and its OK button
        // finishes the activity.
        MiVRUnityPlayerActivity activity = launch().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Not compatible", text(dialog, R.id.alertTitle));
        assertEquals("This phone has no VR service, so the app cannot run on it.", text(dialog, R.id.message));
        assertEquals("OK", text(dialog, R.id.button3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        dialog.findViewById(R.id.button3).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simpleHeadsetSkipsDeviceChecks() {
        // A fresh Bundle is set, so the flag does not depend on any metadata the application
        // already has. With the flag alone, and neither service nor sensor box, the launch gives
        // landscape, no dialog and mIsAvailable true.
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putBoolean(VrLib.META_SIMPLE_HMD, true);
        MiVRUnityPlayerActivity activity = launch().get();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        assertTrue(activity.mIsAvailable);
    }

    @Test
    public void lifecycleReportsAvailabilityAndUsingTime() {
        VRService service = Phone.installVrService(app);
        Phone.attachSensorBox(app);
        ActivityController<MiVRUnityPlayerActivity> controller = launch();
        MiVRUnityPlayerActivity activity = controller.get();
        assertTrue(activity.mIsAvailable);

        // Pausing clears mIsAvailable and sends the using-time broadcast; findFirst().get() throws
        // if no such broadcast was sent, which fails the test.
        controller.pause();
        assertFalse(activity.mIsAvailable);
        Intent usingTime = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> VrStats.ACTION_STATISTIC_APP_USING_TIME.equals(i.getAction())).findFirst().get();
        // The broadcast is addressed to that package and carries this app's package name and the
        // Unity engine type.
        assertEquals("com.mi.dlabs.vr.thor", usingTime.getPackage());
        assertEquals(app.getPackageName(), usingTime.getStringExtra(VrStats.EXTRA_APP_PACKAGE_NAME));
        assertEquals(VrStats.ENGINE_TYPE_UNITY, usingTime.getStringExtra(VrStats.EXTRA_APP_ENGINE_TYPE));

        Intent recenter = new Intent().putExtra("RecenterOrientation", true);
        // Request code 1 with RESULT_OK and RecenterOrientation true leads to a native heading of
        // 0.
        activity.onActivityResult(1, Activity.RESULT_OK, recenter);
        assertTrue(nativeCalls().contains("nativesetHeadingdegree 0"));

        activity.finish();
        assertEquals(app.getPackageName(), service.backToLauncherFrom);

        // Stop, then destroy, in lifecycle order. Destroy uninitialises the sensor, unbinds
        // exactly one service connection and leaves none of the RECEIVERS registered.
        controller.stop().destroy();
        assertTrue(nativeCalls().contains("nativeUninitSensor"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(Collections.disjoint(registeredReceivers(), RECEIVERS));
    }

    @Test
    public void resumeInVrModeWithoutHeadsetFinishes() {
        Phone.installVrService(app);
        SensorBox box = Phone.attachSensorBox(app);
        ActivityController<MiVRUnityPlayerActivity> controller = launch();
        controller.pause();

        // The headset is unplugged while the activity is paused, so on resume it finds no device,
        // finishes and stays unavailable.
        shadowOf((android.hardware.usb.UsbManager) app.getSystemService(android.content.Context.USB_SERVICE))
                .removeUsbDevice(box.device);
        controller.resume();

        assertTrue(controller.get().isFinishing());
        assertFalse(controller.get().mIsAvailable);
    }

    @Test
    public void globalMenuCloseFinishes() {
        MiVRUnityPlayerActivity activity = launchInVrMode(MiVRUnityPlayerActivity.class);

        // The close broadcast reaches the GlobalMenuReceiver registered at launch, which finishes
        // the activity.
        Phone.broadcast(app, new Intent(VrLib.ACTION_CLOSE_GLOBAL_MENU));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void localizedStringByName() {
        MiVRUnityPlayerActivity activity = launchInVrMode(MiVRUnityPlayerActivity.class);

        // Strings are looked up by resource name; an unknown name gives an empty string, not null
        // or an exception.
        assertEquals("Waiting for the headset", activity.getLocalizedString("waiting_for_hmd"));
        assertEquals("", activity.getLocalizedString("no_such_key"));
    }
}
