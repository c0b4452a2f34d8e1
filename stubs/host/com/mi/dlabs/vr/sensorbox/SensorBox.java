// Stand-in for the sensor box, a USB device (vendor 10007, product 4660) that is not rebuilt. It has
// one interface with an interrupt OUT and an interrupt IN endpoint, answers the 64-byte command
// packets and, after "request data", sends motion and proximity packets; "stop IMU" stops the motion
// packets, while the proximity sensor goes on reporting whether the headset is worn.
package com.mi.dlabs.vr.sensorbox;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SensorBox {
    public static final int VENDOR_ID = 10007;
    public static final int PRODUCT_ID = 4660;
    public static final int ON_HEAD = 1023;
    /** Raw counts sent in every motion packet: accelerometer x, y, z, then gyro x, y, z. */
    public static final int[] MOTION_COUNTS = {0, 61440, 4096, 16384, 65535, 0};
    /** Calibration offsets and matrix sent for acc (244/4) and gyro (244/5). */
    public static final float[] OFFSETS = {0.5f, -0.25f, 0.125f};
    public static final float[] MATRIX = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    /** The box that the USB connection shadow talks to. */
    static volatile SensorBox sAttached;

    public final UsbDevice device;
    /** Every command received, as "type/subtype". */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Set while another driver holds the interface, so that claiming it fails. */
    public volatile boolean interfaceHeld;
    private final LinkedBlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<>();
    private volatile boolean mStreaming;
    private volatile boolean mProximityOn;
    private volatile int mProximity = ON_HEAD;
    private int mTimeStamp = 0;
    private int mPacketCount = 0;

    public SensorBox() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "sensor", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
                "sensor box", "sensor box", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        sAttached = this;
    }

    /** Puts the headset on the head (ON_HEAD) or takes it off (any other value). */
    public void setProximity(int value) {
        mProximity = value;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    /** A command packet from the phone: bytes 3 and 4 hold type and subtype. */
    int write(byte[] packet) {
        int type = packet[3] & 0xFF;
        int subType = packet[4] & 0xFF;
        commands.add(type + "/" + subType);
        if (type == 243 && subType == 3) {
            mReplies.add(reply(243, 3));
        } else if (type == 244 && (subType == 4 || subType == 5)) {
            ByteBuffer reply = reply(244, subType, 7);
            for (float v : OFFSETS) reply.putFloat(v);
            for (float v : MATRIX) reply.putFloat(v);
            mReplies.add(reply.array());
        } else if (type == 244 && (subType == 81 || subType == 82)) {
            ByteBuffer reply = reply(244, subType, 7);
            int count = subType == 81 ? 12 : 9;
            for (int i = 0; i < count; i++) reply.putFloat(0.1f * (i + 1));
            mReplies.add(reply.array());
        } else if (type == 243 && subType == 2) {
            ByteBuffer reply = reply(243, 2, 7);
            reply.put((byte) 1);
            mReplies.add(reply.array());
        } else if (type == 242 && subType == 1) {
            mPacketCount = 0;
            mStreaming = true;
            mProximityOn = true;
        } else if (type == 242 && subType == 2) {
            mStreaming = false;
            mReplies.add(reply(242, 2));
        }
        return packet.length;
    }

    /** The next packet for the phone, or -1 when there is none within the timeout. */
    int read(byte[] buffer, int timeoutMs) {
        try {
            byte[] packet = mReplies.poll(mProximityOn ? 0 : timeoutMs, TimeUnit.MILLISECONDS);
            if (packet == null && mStreaming) {
                Thread.sleep(20);
                packet = (mPacketCount++ % 10 == 0) ? proximityPacket() : motionPacket();
            } else if (packet == null && mProximityOn) {
                Thread.sleep(timeoutMs);
                packet = proximityPacket();
            }
            if (packet == null) {
                return -1;
            }
            System.arraycopy(packet, 0, buffer, 0, Math.min(packet.length, buffer.length));
            return packet.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private byte[] motionPacket() {
        ByteBuffer packet = reply(240, 0, 7);
        for (int count : MOTION_COUNTS) packet.putShort((short) count);
        packet.put(25, (byte) 0);
        packet.putInt(29, ++mTimeStamp);
        return packet.array();
    }

    private byte[] proximityPacket() {
        ByteBuffer packet = reply(240, 1, 11);
        packet.putShort((short) mProximity);
        return packet.array();
    }

    private static byte[] reply(int type, int subType) {
        return reply(type, subType, 7).array();
    }

    /** A 64-byte packet with type, subtype and status 0 in bytes 4 to 6, positioned at offset. */
    private static ByteBuffer reply(int type, int subType, int offset) {
        ByteBuffer packet = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(0, (byte) 0xAA).put(1, (byte) 0x55).put(2, (byte) 64);
        packet.put(4, (byte) type).put(5, (byte) subType).put(6, (byte) 0);
        packet.position(offset);
        return packet;
    }
}
