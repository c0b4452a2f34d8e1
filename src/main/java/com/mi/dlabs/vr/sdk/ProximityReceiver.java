package com.mi.dlabs.vr.sdk;

/**
 * Tells the native layer whether the headset is on the head (1) or not (0).
 */
public class ProximityReceiver {
    public static native void nativeProximitySensor(int onHead);
}
