/*
 * Robolectric tests of the black screen activity. While shown, it dims the window and keeps the
 * screen on. It closes only on an on-head mount broadcast, restores default brightness when
 * destroyed, and finishes at once if the headset already reads on-head. Its start helper picks the
 * gmenu variant when the process name ends in gmenu. Each test begins with AppState.reset, and
 * broadcasts are sent through the Phone test host.
 */
package com.mi.dlabs.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.WindowManager;

import com.mi.dlabs.vr.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the mount broadcast the activity listens for, with the on-head flag as its extra.
     */
    private static Intent mount(boolean onHead) {
        return new Intent(BlackActivity.MOUNT_HANDLED_INTENT).putExtra(BlackActivity.INTENT_EXTRA_ONHEAD, onHead);
    }

    @Test
    public void darkensAndClosesOnlyWhenPutOnHead() {
        ActivityController<BlackActivity> controller = Robolectric.buildActivity(BlackActivity.class).setup();
        BlackActivity activity = controller.get();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Brightness 0 for both screen and buttons is the darkened state expected right after
        // setup.
        assertEquals(0.0f, params.screenBrightness, 0);
        assertEquals(0.0f, params.buttonBrightness, 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // An off-head mount must leave the activity open; only the on-head mount finishes it.
        Phone.broadcast(app, mount(false));
        assertFalse(activity.isFinishing());
        Phone.broadcast(app, mount(true));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // -1 is the window's default brightness, so after destroy the system controls brightness
        // again.
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void gmenuBlackActivityClosesOnHeadsetDisconnect() {
        GMenuBlackActivity activity = Robolectric.buildActivity(GMenuBlackActivity.class).setup().get();
        assertEquals(0.0f, activity.getWindow().getAttributes().screenBrightness, 0);

        Phone.broadcast(app, new Intent(DockReceiver.HMD_DISCONNECT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesOnResumeWhenOnHead() {
        Phone.attachSensorBox(app);
        SensorAPI.initSensors(app);
        // The on-head reading arrives asynchronously, so the test polls up to five seconds before
        // starting the activity.
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(UsbTools.isOnHead()), 5000));

        assertTrue(Robolectric.buildActivity(BlackActivity.class).setup().get().isFinishing());
        SensorAPI.uninitSensor();
    }

    @Test
    public void startActivityPicksTheGMenuScreenInTheGMenuProcess() {
        BlackActivity.startActivity(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BlackActivity.class.getName(), started.getComponent().getClassName());
        // The helper is called with the application context, so the started intent must carry the
        // new-task flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Fakes a running process named with the package plus :gmenu and this process's pid, which
        // must make the helper choose GMenuBlackActivity.
        ActivityManager.RunningAppProcessInfo gmenu = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":gmenu", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(gmenu));
        BlackActivity.startActivity(app);
        assertEquals(GMenuBlackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
