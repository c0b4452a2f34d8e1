/*
 * Robolectric tests of small library pieces. They cover usage-time statistics broadcast after a
 * resume, and heading and gyro calibration calls passing through SensorAPI to the native layer.
 * They also cover dip-to-pixel rounding, conversion of bias values back to raw sensor bytes, and
 * resource ids kept equal across every shipped R class. Native calls are checked through the log
 * lines collected by AppState.nativeCalls.
 */
package com.mi.dlabs.vr.sdk;

import static com.mi.dlabs.vr.sdk.AppState.nativeCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mi.dlabs.vr.sdk.component.dialog.DialogUtils;
import com.mi.dlabs.vr.sdk.plugins.unity.MiVRUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void usingTimeIsBroadcastToTheLauncherAfterAResume() throws Exception {
        VrStats stats = new VrStats(app, VrStats.ENGINE_TYPE_OPENGL);
        // A pause without a resume before it must send no broadcast.
        stats.onActivityPause();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        stats.onActivityResume();
        // The 50 ms sleep is the lower bound the using-time extra is later checked against.
        Thread.sleep(50);
        stats.onActivityPause();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(VrStats.ACTION_STATISTIC_APP_USING_TIME, sent.get(0).getAction());
        // The broadcast is addressed to one package rather than to every receiver.
        assertEquals("com.mi.dlabs.vr.thor", sent.get(0).getPackage());
        assertTrue(sent.get(0).getLongExtra(VrStats.EXTRA_APP_USING_TIME, 0) >= 50);
        assertEquals(VrStats.ENGINE_TYPE_OPENGL, sent.get(0).getStringExtra(VrStats.EXTRA_APP_ENGINE_TYPE));
    }

    @Test
    public void calibrationAndHeadingCallsReachTheNativeLayer() throws Exception {
        // the game's activity loads the native layer that the library calls
        Class.forName(MiVRUnityPlayerActivity.class.getName());
        // The heading round-trips through the native layer, and resetHeading brings it back to 0.
        SensorAPI.nativesetHeadingdegree(37.5);
        assertEquals(37.5, SensorAPI.nativegetHeadingdegree(), 0);
        SensorAPI.resetHeading();
        assertEquals(0.0, SensorAPI.nativegetHeadingdegree(), 0);

        SensorAPI.nativeBeginCalibration();
        SensorAPI.nativeSetCalibrationValueofGyro(1.5f, -2f, 0.25f);
        SensorAPI.nativeEndCalibration();
        assertArrayEquals(new float[] {1.5f, -2f, 0.25f}, SensorAPI.nativeGetCalibrationValueofGyro(), 0);
        assertEquals(0, SensorAPI.nativeGetCalibrationProgress());
        SensorAPI.nativesetDataLogStatus(true);
        // containsAll ignores order and repeats, so this only checks that each call was logged.
        // The floats are logged in short form, so -2f appears as -2.
        assertTrue(nativeCalls().containsAll(List.of("nativeBeginCalibration", "nativeEndCalibration",
                "nativeSetCalibrationValueofGyro 1.5 -2 0.25", "nativesetDataLogStatus true")));
    }

    @Test
    public void dip2pxRoundsToTheNearestPixel() {
        // At density 1.5, 3 dp is 4.5 px, which must round up to 5 rather than truncate to 4.
        app.getResources().getDisplayMetrics().density = 1.5f;
        assertEquals(5, DialogUtils.dip2px(app, 3));
    }

    @Test
    public void biasConvertsBackToSixteenBitCountsLowByteFirst() {
        // -9.80665 is minus one standard gravity. The bytes 00 F0, read low byte first, give
        // 0xF000, which is -4096 as a signed 16-bit count, so one g is 4096 counts. The upper two
        // bytes stay 0 even for a negative value.
        assertArrayEquals(new byte[] {0x00, (byte) 0xF0, 0, 0}, UsbTools.getInstance().getbiasofacc(-9.80665f));
        assertArrayEquals(new byte[] {0x00, 0x10, 0, 0}, UsbTools.getInstance().getbiasofacc(9.80665f));
        // An angle of -0.06103515625 degrees, given in radians, is minus one count, stored as FF
        // FF.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 0},
                UsbTools.getInstance().getbiasofgyro((float) (-0.06103515625 / 180 * Math.PI)));
    }

    @Test
    public void shippedResourcesKeepTheCommittedIds() throws Exception {
        // Each entry is a resource type and name. The id found by name must equal the constant of
        // that name in every R class listed, so all of them must stay in step.
        String[][] shipped = {{"layout", "mi_vr_alert_dialog"}, {"raw", "mount"}, {"raw", "phone"},
                {"string", "app_name"}, {"string", "OK"}, {"string", "cancel"}, {"string", "hmd_notice"},
                {"string", "not_compatible_desc"}, {"string", "not_compatible_title"},
                {"string", "unknown_contact"}, {"string", "waiting_for_hmd"},
                {"id", "alertTitle"}, {"id", "message"}, {"id", "button3"}};
        Class<?>[] rClasses = {R.class, com.norrolix.ertjhvr.R.class, com.norrolix.ertjhvr.resources.R.class,
                com.xiaomi.vr.vrlibres.R.class};
        for (String[] resource : shipped) {
            int id = app.getResources().getIdentifier(resource[1], resource[0], app.getPackageName());
            for (Class<?> r : rClasses) {
                Class<?> type = Class.forName(r.getName() + "$" + resource[0]);
                // The message names the R class and the resource, so a failure shows which copy
                // differs.
                assertEquals(r.getName() + " " + resource[1], type.getField(resource[1]).getInt(null), id);
            }
        }
    }
}
