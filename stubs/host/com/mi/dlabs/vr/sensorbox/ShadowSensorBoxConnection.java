// Part of the sensor box stand-in: the USB connection, joined through Robolectric as a custom shadow,
// writes to the box on the OUT endpoint and reads from it on the IN endpoint.
package com.mi.dlabs.vr.sensorbox;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowSensorBoxConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        SensorBox box = SensorBox.sAttached;
        return box == null || !box.interfaceHeld;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected String getSerial() {
        return "0001";
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        SensorBox box = SensorBox.sAttached;
        if (box == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return box.write(buffer);
        }
        return box.read(buffer, timeout);
    }
}
