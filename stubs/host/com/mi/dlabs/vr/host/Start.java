// The start: runs the app the way Android starts it, under Robolectric, with the host's part and no
// more (VR service installed, sensor box attached), then creates, starts and resumes the launcher
// activity, printing the app's log as it runs. A driver, not a test.
package com.mi.dlabs.vr.host;

import android.app.Application;

import com.mi.dlabs.vr.sdk.plugins.unity.MiVRUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Phone.installVrService(app);
        Phone.attachSensorBox(app);
        ActivityController<MiVRUnityPlayerActivity> controller =
                Robolectric.buildActivity(MiVRUnityPlayerActivity.class).create().start().resume().visible();
        Phone.waitFor(() -> false, Long.getLong("run.millis", 3000));
        controller.pause().stop().destroy();
    }
}
