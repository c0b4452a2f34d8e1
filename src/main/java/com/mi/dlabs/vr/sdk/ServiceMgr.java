/*
 * Manages the USB link to a sensor box found by DataTools.vid and DataTools.pid. startService
 * stores the application context and, on a background thread, finds the device, maps endpoints on
 * its first interface through UsbTools, opens it and broadcasts a receive intent. receiveData
 * starts one UdThread that keeps reading replies through UsbTools, while each command method sends
 * a 64-byte packet on its own SendDataThread. The isReceive flag and mUdThread are shared between
 * callers and reader threads, and stopService or a detach clears them. A context must be stored
 * before connectDevice runs.
 */
package com.mi.dlabs.vr.sdk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.List;

public class ServiceMgr {
    /**
     * Static, so the application context stored through any instance is the one getContext
     * returns; it is null until setContext succeeds.
     */
    private static Context mContext = null;
    private final String TAG = "ServiceMgr";
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    /**
     * Set by receiveData and cleared by stopService or by the current UdThread on exit; volatile
     * so reader threads see the change at their next loop test.
     */
    private volatile boolean isReceive = false;
    // The receive thread started last; an older one that is still reading leaves the flag alone.
    private volatile UdThread mUdThread;
    /**
     * Created lazily by getInstance; UsbTools reaches the command methods through it while
     * handling replies.
     */
    static ServiceMgr mgr;

    /**
     * Interfaces of the found device in index order; only element 0 is used for endpoints and the
     * connection.
     */
    private List<UsbInterface> list;

    public ServiceMgr () {

    }

    public static ServiceMgr getInstance() {
        if(mgr == null) {
            mgr = new ServiceMgr();
        }
        return mgr;
    }

    public void startService(Context cxt) {
        setContext(cxt);
        connectDevice();
    }

    /**
     * Clearing isReceive first lets a running UdThread leave its loop after its current transfer.
     * Interface 0 is released because connectDevice claims list.get(0), which is getInterface(0);
     * a connection is only set after mUsbDevice was found.
     */
    public void stopService() {
        isReceive = false;
        mUsbManager = null;

        if(mUsbDeviceConnection != null) {
            mUsbDeviceConnection.releaseInterface(mUsbDevice.getInterface(0));
            mUsbDeviceConnection.close();
        }
        mUsbDeviceConnection = null;
        mUsbDevice = null;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Stores the application context rather than cxt itself; if getApplicationContext returns null
     * the earlier value stays. cxt must not be null.
     */
    public void setContext(Context cxt) {
        if(cxt.getApplicationContext() != null) {
            mContext = cxt.getApplicationContext();
        }
    }

    /**
     * Each call runs on a new thread because openDevice may sleep up to five times 200 ms and this
     * method then sleeps 1 s. A missing manager, device or interface ends the thread without a
     * message, and an IllegalArgumentException from assignEndpoint is thrown on this thread.
     */
    private void connectDevice() {
        new Thread(new Runnable() {
            @Override
            public void run () {
                mUsbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);

                if(mUsbManager != null) {
                    mUsbDevice = UsbTools.getInstance().getDevice(mUsbManager,
                                        DataTools.vid, DataTools.pid);

                    if(mUsbDevice != null) {
                        list = UsbTools.getInstance().getDeviceInterface(mUsbDevice);

                        if(!list.isEmpty()) {
                            UsbTools.getInstance().assignEndpoint(list.get(0));

                            // Permission is asked for before opening; openDevice checks again and
                            // asks once more if it is still missing.
                            if(!mUsbManager.hasPermission(mUsbDevice)) {
                                requestPermission();
                            }

                            mUsbDeviceConnection = UsbTools.getInstance().openDevice(mUsbManager,
                                                    mUsbDevice, list.get(0));

                            // The pause sits between opening and the broadcast, and the broadcast
                            // is sent even when openDevice returned null.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            //传数据
                            Intent it = new Intent("com.ud2.transfer.receive");
                            getContext().sendBroadcast(it);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Does nothing until a context has been stored, since connectDevice needs it for the USB
     * service and the broadcast.
     */
    public void onUsbAttached() {
        if(getContext() != null) {
            SensorAPI.MiSensorAPI.setSensorBoxStatus(true);
            connectDevice();
            Log.i(TAG, "onUsbAttached");
        }
    }

    /**
     * Goes through stopService, so the receive flag is cleared and the connection closed.
     */
    public void onUsbDeattached() {
        Log.i(TAG, "onUsbDeattached");
        SensorAPI.MiSensorAPI.setSensorBoxStatus(false);
        stopService();
    }

    public void receiveData() {
        Log.i(TAG, "receiveData");
        // The flag allows only one receive thread at a time. The latest UdThread clears it when its
        // loop ends, so a call made with no connection or endpoint can be repeated later.
        if(!isReceive) {
            isReceive = true;
            // The thread captures the connection and the IN interrupt endpoint as they are now;
            // after a reconnect, receiveData must be called again once stopService has cleared the
            // flag.
            UdThread thread = new UdThread(mUsbDeviceConnection, UsbTools.getInstance().epIntEndpointIn);
            // mUdThread is set before start so the new thread's mUdThread == this test already
            // passes on its first check.
            mUdThread = thread;
            thread.start();
            SensorAPI.MiSensorAPI.startUpdateData();
        }
    }

    public void requestPermission() {
        VrServiceClient.getInstance(mContext).requestHMDPermission();

    }

    /**
     * Each command method fills a zeroed 64-byte array, sets its leading bytes and sends all 64
     * bytes on a separate thread; unset bytes stay zero.
     */
    public void setSensorReportRate() {
        byte[] rdDataIn = new byte[64];
        //set sensor report rate
        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x0A;
        rdDataIn[3] = (byte)0xF3;
        rdDataIn[4] = (byte)0x02;
        rdDataIn[5] = (byte)0x0C;
        rdDataIn[6] = (byte)0x0C;
        rdDataIn[7] = (byte)0x04;
        rdDataIn[8] = (byte)0x33;
        rdDataIn[9] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "setSensorReportRate");
    }

    /**
     * Replies drive the rest of the setup inside UsbTools: a 243/3 reply leads to requestAccParam,
     * and the handled replies after it call requestGyroParam, requestOpticsData1,
     * requestOpticsData2, setSensorReportRate and requestData in turn.
     */
    public void setAccGyroRange() {
        byte[] rdDataIn = new byte[64];

        // set acc and gyro range
        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x09;
        rdDataIn[3] = (byte)0xF3;
        rdDataIn[4] = (byte)0x03;
        rdDataIn[5] = (byte)0x08;
        rdDataIn[6] = (byte)0x00;
        rdDataIn[7] = (byte)0x33;
        rdDataIn[8] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "setAccGyroRange");
    }

    /**
     * UsbTools calls this after storing acc calibration from a 244/4 reply, and calls
     * requestOpticsData1 after a 244/5 reply.
     */
    public void requestGyroParam() {
        byte[] rdDataIn = new byte[64];
        // get gyro param
        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF4;
        rdDataIn[4] = (byte)0x05;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "requestGyroParam");
    }

    /**
     * UsbTools calls this after a 243/3 reply and calls requestGyroParam after a 244/4 reply.
     */
    public void requestAccParam() {
        byte[] rdDataIn = new byte[64];
        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF4;
        rdDataIn[4] = (byte)0x04;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "requestAccParam");
    }

    /**
     * Last step of the reply-driven chain; UsbTools calls it after a 243/2 reply.
     */
    public void requestData() {
        byte[] rdDataIn = new byte[64];

        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF2;
        rdDataIn[4] = (byte)0x01;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "requestData");
    }

    /**
     * A 242/2 reply is only logged with its status byte.
     */
    public void stopIMU() {
        byte[] rdDataIn = new byte[64];

        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF2;
        rdDataIn[4] = (byte)0x02;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "stopIMU");
    }

    /**
     * UsbTools logs the 244/81 reply and then calls requestOpticsData2.
     */
    public void requestOpticsData1() {
        byte[] rdDataIn = new byte[64];

        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF4;
        rdDataIn[4] = (byte)0x51;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "requestOpticsData1");
    }

    /**
     * UsbTools logs the 244/82 reply and then calls setSensorReportRate.
     */
    public void requestOpticsData2() {
        byte[] rdDataIn = new byte[64];

        rdDataIn[0] = (byte)0xAA;
        rdDataIn[1] = (byte)0x55;
        rdDataIn[2] = (byte)0x07;
        rdDataIn[3] = (byte)0xF4;
        rdDataIn[4] = (byte)0x52;
        rdDataIn[5] = (byte)0x33;
        rdDataIn[6] = (byte)0xCC;
        sendDataToSensorBox(rdDataIn);
        Log.v(TAG, "requestOpticsData2");
    }

    /**
     * Each packet gets its own thread, so callers, including the reader thread handling replies,
     * do not wait on the write; the threads may run in any order.
     */
    public void sendDataToSensorBox(byte[] data) {
        new SendDataThread(data).start();
    }

    /**
     * Reads mUsbDeviceConnection and the OUT interrupt endpoint when it runs, not when it is
     * created; a null connection only logs.
     */
    class SendDataThread extends Thread {
        private final byte[] data;

        public SendDataThread (byte[] data) {
            this.data = data;
        }

        @Override
        public void run () {
            super.run();
            UsbTools.getInstance().sendMessageToPoint(mUsbDeviceConnection, UsbTools.getInstance().epIntEndpointOut, data);
        }
    }

    /**
     * Reads replies until isReceive is cleared or a newer UdThread replaces it; built with a null
     * connection or endpoint it exits at once.
     */
    class UdThread extends Thread {
        private final UsbDeviceConnection myDeviceConnection;
        private final UsbEndpoint mUsbEndpoint;

        public UdThread(UsbDeviceConnection myDeviceConnection, UsbEndpoint endpoint) {
            this.myDeviceConnection = myDeviceConnection;
            this.mUsbEndpoint = endpoint;
        }

        @Override
        public void run() {
            super.run();
            // Each pass waits up to 64 ms inside receiveMessageFromPoint, so a cleared flag takes
            // effect within one transfer.
            while(isReceive && (mUdThread == this) && (myDeviceConnection != null) && (mUsbEndpoint != null)) {
                UsbTools.getInstance().receiveMessageFromPoint(myDeviceConnection, mUsbEndpoint);
            }
            if(mUdThread == this) {
                isReceive = false;
            }
        }
    }
}
