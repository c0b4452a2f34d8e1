package com.mi.dlabs.vr.sdk;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each test a fresh process: one Robolectric sandbox serves the whole run, so the library's
 * singletons and static state are set back to their first values before each test.
 */
public class AppState {
    private static final Class<?>[] CLASSES = {VrServiceClient.class, OtgTools.class, ServiceMgr.class,
            UsbTools.class, SensorAPI.class, NetworkReceiver.class, NotificationReceiver.class,
            DockReceiver.class, ControllerAdapter.class};
    private static Map<Field, Object> sInitial;

    public static void reset() throws Exception {
        if (ServiceMgr.mgr != null) {
            ServiceMgr.mgr.stopService();
            Thread.sleep(100);
        }
        if (sInitial == null) {
            sInitial = new HashMap<>();
            for (Class<?> c : CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        sInitial.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : sInitial.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        Field listeners = DockReceiver.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /** The native layer's log lines, one per native call. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VrNative")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
