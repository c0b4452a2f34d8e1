/*
 * Shared USB helper behind ServiceMgr: it finds the device by vendor and product id, lists its
 * interfaces, records endpoints by type and direction in public fields, opens and claims the
 * interface, and writes or reads 64-byte packets. receiveMessageFromPoint, called in a loop by
 * ServiceMgr's reader thread, reads one packet and branches on bytes 4 and 5. Depending on the
 * pair it scales motion samples for the CallBack, tracks the proximity state, loads calibration
 * into SensorAPI, or logs. Several branches then call the next ServiceMgr request, so replies
 * drive the setup sequence. The read buffer and the proximity state persist across calls.
 */
package com.mi.dlabs.vr.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbTools {

    private static final String TAG = "UsbTools";

    private static UsbTools mUsbTools = null;
    /**
     * Written by assignEndpoint and read by ServiceMgr: the IN interrupt endpoint feeds the reader
     * thread, the OUT one carries commands.
     */
    public UsbEndpoint epControl, epIntEndpointOut, epIntEndpointIn ;
    public UsbEndpoint epBulkOut, epBulkIn;

    public void setValueCallback(CallBack valueCallback) {
        this.valueCallback = valueCallback;
    }

    /**
     * When null, motion samples are decoded but dropped.
     */
    private CallBack valueCallback;
    /**
     * Null until the first proximity reading; static, so it is shared by every caller and kept
     * across reconnects.
     */
    private static Boolean isOnHeadPrevious = null;
    /**
     * Created on the first mount sound and reused afterwards.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Created on first call; the endpoint fields on this one instance persist across reconnects.
     */
    public static final UsbTools getInstance() {
        if(mUsbTools == null){
            mUsbTools = new UsbTools();
        }
        return mUsbTools;
    }

    private UsbTools() {
    }

    /**
     * Checks every attached device and keeps the last one whose ids both match; returns null when
     * the manager is null, no device is attached or none matches.
     */
    public UsbDevice getDevice(UsbManager mUsbManager, int vid, int pid) {
        UsbDevice mDevice = null, myUsbDevice = null;
        if(mUsbManager == null) {
            Log.v(TAG, "mUsbManager is null");
        } else {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            if(!deviceList.isEmpty()) {
                Log.v(TAG, "deviceList is not null!");
                Iterator<UsbDevice> iterator = deviceList.values().iterator();
                while(iterator.hasNext()) {
                    mDevice = iterator.next();
                    Log.v(TAG, "DeviceInfo: " + mDevice.getVendorId() + " , " + mDevice.getProductId());

                    int VendorID = mDevice.getVendorId();
                    int ProductID = mDevice.getProductId();
                    if((VendorID == vid) && (ProductID == pid)) {
                        myUsbDevice = mDevice;
                        Log.v(TAG, "发现待匹配设备");
                    }
                }
            } else {
                Log.v(TAG, "deviceList is null!");
            }
        }
        return myUsbDevice;
    }

    /**
     * Adds interfaces in index order, so element 0 is getInterface(0); a null device gives an
     * empty list.
     */
    public List<UsbInterface> getDeviceInterface(UsbDevice myUsbDevice) {
        UsbInterface mInterface = null;
        List<UsbInterface> list = new ArrayList<>();
        if(myUsbDevice != null) {
            Log.v(TAG, "interfaceCounts : " + myUsbDevice.getInterfaceCount());
            for(int i = 0; i < myUsbDevice.getInterfaceCount(); i++){
                mInterface = myUsbDevice.getInterface(i);
                list.add(mInterface);
            }
        } else {
            Log.v(TAG, "myUsbDevice  设备为空！");
        }
        return list;
    }

    /**
     * Walks all endpoints of one interface; when several share a type and direction the last one
     * wins. Fields are not reset first, so endpoints from an earlier call remain when this
     * interface lacks that kind.
     */
    public void assignEndpoint(UsbInterface mInterface) {
        for(int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = mInterface.getEndpoint(i);
            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if(ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epBulkOut = ep;
                } else {
                    epBulkIn = ep;
                }
            }

            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                epControl = ep;
            }

            if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if(ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epIntEndpointOut = ep;
                }
                if(ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIntEndpointIn = ep;

                }
            }
        }

       // Throws only while all five fields are null, which includes values kept from earlier
       // calls.
       if((epBulkOut == null) && (epBulkIn == null) && (epControl == null) && (epIntEndpointOut == null)
               && (epIntEndpointIn == null)) {
           throw new IllegalArgumentException("not endpoint is founded!");
       }
    }


    public UsbDeviceConnection openDevice(UsbManager myUsbManager, UsbDevice myUsbDevice, UsbInterface mInterface) {
        UsbDeviceConnection connection = null;
        boolean claimed;
        // Returns null when the interface is null, the device cannot be opened or the interface
        // cannot be claimed.
        if(mInterface != null) {
            if(!myUsbManager.hasPermission(myUsbDevice)) {
                ServiceMgr.getInstance().requestPermission();
            }
            connection = myUsbManager.openDevice(myUsbDevice);
            if(connection != null) {
                // Up to five claim attempts: tries drops before each attempt and the loop ends
                // after the one that brings it to 0, so five failures with 200 ms sleeps take
                // about 1 s before the connection is closed. An interrupt during the sleep is
                // ignored and the next attempt follows.
                int tries = 5;
                do {
                    --tries;
                    // Passing true forces the claim, letting Android disconnect a kernel driver
                    // bound to the interface.
                    claimed = connection.claimInterface(mInterface, true);
                    if (!claimed) {
                        try {
                            // 休息200ms
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (tries > 0 && !claimed);

                if(!claimed) {
                    Log.v(TAG, "no permission device");
                    connection.close();
                    return null;
                } else {
                    connection.getSerial();
                }
            }
        }
        return connection;
    }

    /**
     * Writes the whole buffer with a timeout of 0, which Android treats as no time limit; a null
     * connection is only logged.
     */
    public void sendMessageToPoint(UsbDeviceConnection myDeviceConnection, UsbEndpoint usbEndpoint, byte[] buffer) {
        if(myDeviceConnection != null) {
            myDeviceConnection.bulkTransfer(usbEndpoint, buffer, buffer.length, 0);
        } else {
            Log.v(TAG, "transfer failed, check the permission！");
        }
    }

    /**
     * Returns null before the first proximity reading, otherwise the last on-head state.
     */
    public static Boolean isOnHead() {
        return isOnHeadPrevious;
    }

    /**
     * Used only by the mount branch, for MediaPlayer.create and BlackActivity.handleMountEvent.
     */
    private Context mContext;
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * One buffer reused by every read; synchronized on receiveMessageFromPoint guards it, and the
     * returned array is this same object, overwritten by the next call.
     */
    byte buffer[] = new byte[64];
    public synchronized byte[] receiveMessageFromPoint(UsbDeviceConnection myDeviceConnection, UsbEndpoint mUsbEndpoint) {
        // Waits up to 64 ms; a negative length, as on a timeout, skips all handling and returns
        // the buffer with its previous contents.
        int length = myDeviceConnection.bulkTransfer(mUsbEndpoint, buffer, buffer.length, 64);
        if(length >= 0) {
            int cmdType = DataTools.byteToInt(buffer[4]);
            int cmdSubType = DataTools.byteToInt(buffer[5]);
            int status = DataTools.byteToInt(buffer[6]);
            if((cmdType == 240) && (cmdSubType == 0)) {
                // Six 16-bit values from bytes 7 to 18, each pair passed with the higher index
                // first, then scaled by getResultofacc and getResultofgyro; the key code is byte
                // 25 and the timestamp comes from four bytes starting at 29.
                int acc_x = (DataTools.twobyteToInt(buffer[8], buffer[7]));
                int acc_y = (DataTools.twobyteToInt(buffer[10], buffer[9]));
                int acc_z = (DataTools.twobyteToInt(buffer[12], buffer[11]));
                int gyro_x = (DataTools.twobyteToInt(buffer[14], buffer[13]));
                int gyro_y = (DataTools.twobyteToInt(buffer[16], buffer[15]));
                int gyro_z = (DataTools.twobyteToInt(buffer[18], buffer[17]));
                byte key_code = buffer[25];
                int ts = DataTools.fourbyteToInt(buffer, 29);

                if(valueCallback != null) {
                    valueCallback.setQuat(getResultofacc(acc_x), getResultofacc(acc_y), getResultofacc(acc_z),
                            getResultofgyro(gyro_x), getResultofgyro(gyro_y), getResultofgyro(gyro_z), key_code, ts);
                }
            } else if((cmdType == 240) && (cmdSubType == 1)) {
                // Exactly 1023 from bytes 11 and 12 counts as on head; any other value counts as
                // off.
                int proximity = DataTools.twobyteToInt(buffer[12], buffer[11]);
                boolean isOnHead = proximity == 1023;
                // Acts on the first reading and on each change, while repeated equal readings do
                // nothing. The sound plays only on a change to on-head, so a first reading that is
                // already on-head stays silent.
                if((isOnHeadPrevious == null) || (isOnHead != isOnHeadPrevious)) {
                    Log.v(TAG, "ProximityReceiver changed event isOnHead: " + isOnHead);
                    if((isOnHeadPrevious != null) && (isOnHead)) {
                        if(mMediaPlayer == null) {
                            mMediaPlayer = MediaPlayer.create(mContext, R.raw.mount);
                        }
                        mMediaPlayer.start();
                    }
                    isOnHeadPrevious = isOnHead;
                    // The native sensor gets 1 for on head and 0 for off, and BlackActivity is
                    // told of each change.
                    ProximityReceiver.nativeProximitySensor(isOnHead ? 1 : 0);
                    BlackActivity.handleMountEvent(mContext);
                }
            } else if((cmdType == 242) && (cmdSubType == 2)) {
                Log.v(TAG, "stop imu ret code : " + status);
            } else if((cmdType == 243) && (cmdSubType == 3)) {
                // From here, handled replies call the next ServiceMgr request, so each setup step
                // starts only after the previous reply was read.
                Log.v(TAG, "set acc range ret code : " + status);
                ServiceMgr.getInstance().requestAccParam();
            } else if((cmdType == 244) && (cmdSubType == 81)) {
                Log.v(TAG, "Get optics paramater1");
                // Twelve floats at offsets 7 to 51, four bytes apart, are read through
                // DataTools.byte2float and only logged.
                float paramater = DataTools.byte2float(buffer, 7);
                Log.v(TAG, "Screen to lens distance : " + paramater);
                paramater = DataTools.byte2float(buffer, 11);
                Log.v(TAG, "inter lens distance: " + paramater);
                paramater = DataTools.byte2float(buffer, 15);
                Log.v(TAG, "left eye view angles0: " + paramater);
                paramater = DataTools.byte2float(buffer, 19);
                Log.v(TAG, "left eye view angles1" + paramater);
                paramater = DataTools.byte2float(buffer, 23);
                Log.v(TAG, "left eye view angles2" + paramater);
                paramater = DataTools.byte2float(buffer, 27);
                Log.v(TAG, "left eye view angles3" + paramater);
                paramater = DataTools.byte2float(buffer, 31);
                Log.v(TAG, "Right eye view angles0" + paramater);
                paramater = DataTools.byte2float(buffer, 35);
                Log.v(TAG, "Right eye view angles1" + paramater);
                paramater = DataTools.byte2float(buffer, 39);
                Log.v(TAG, "Right eye view angles2" + paramater);
                paramater = DataTools.byte2float(buffer, 43);
                Log.v(TAG, "Right eye view angles3" + paramater);
                paramater = DataTools.byte2float(buffer, 47);
                Log.v(TAG, "vertical alignment: " + paramater);
                paramater = DataTools.byte2float(buffer, 51);
                Log.v(TAG, "tray to lens distance: " + paramater);
                ServiceMgr.getInstance().requestOpticsData2();
            } else if((cmdType == 244) && (cmdSubType == 82)) {
                Log.v(TAG, "Get optics paramater2");
                // Nine floats at offsets 7 to 39 are logged only; setSensorReportRate then
                // continues the setup.
                float paramater = DataTools.byte2float(buffer, 7);
                Log.v(TAG, "R distortion 1: : " + paramater);
                paramater = DataTools.byte2float(buffer, 11);
                Log.v(TAG, "R distortion 2: " + paramater);
                paramater = DataTools.byte2float(buffer, 15);
                Log.v(TAG, "R distortion 3:" + paramater);
                paramater = DataTools.byte2float(buffer, 19);
                Log.v(TAG, "G distortion 1:" + paramater);
                paramater = DataTools.byte2float(buffer, 23);
                Log.v(TAG, "G distortion 2:" + paramater);
                paramater = DataTools.byte2float(buffer, 27);
                Log.v(TAG, "G distortion 3:" + paramater);
                paramater = DataTools.byte2float(buffer, 31);
                Log.v(TAG, "B distortion 1" + paramater);
                paramater = DataTools.byte2float(buffer, 35);
                Log.v(TAG, "B distortion 2" + paramater);
                paramater = DataTools.byte2float(buffer, 39);
                Log.v(TAG, "B distortion 3" + paramater);
                ServiceMgr.getInstance().setSensorReportRate();
            } else if((cmdType == 243) && (cmdSubType == 2)) {
                // Byte 7 is logged beside the status byte before the data request.
                int active = DataTools.byteToInt(buffer[7]);
                Log.v(TAG, "set sensor report rate " + status + " retcode1 " + active);
                ServiceMgr.getInstance().requestData();
            } else if((cmdType == 244) && (cmdSubType == 4)) {
                // Three offsets from bytes 7 to 18 and nine matrix floats from bytes 19 to 54 go
                // to SensorAPI before the gyro request.
                float[] mAccMatrix = new float[9];
                float xof = DataTools.byte2float(buffer, 7);
                float yof = DataTools.byte2float(buffer, 11);
                float zof = DataTools.byte2float(buffer, 15);
                mAccMatrix[0] = DataTools.byte2float(buffer, 19);
                mAccMatrix[1] = DataTools.byte2float(buffer, 23);
                mAccMatrix[2] = DataTools.byte2float(buffer, 27);
                mAccMatrix[3] = DataTools.byte2float(buffer, 31);
                mAccMatrix[4] = DataTools.byte2float(buffer, 35);
                mAccMatrix[5] = DataTools.byte2float(buffer, 39);
                mAccMatrix[6] = DataTools.byte2float(buffer, 43);
                mAccMatrix[7] = DataTools.byte2float(buffer, 47);
                mAccMatrix[8] = DataTools.byte2float(buffer, 51);
                SensorAPI.nativeSetCalibrationValueofAcc(xof, yof, zof);
                SensorAPI.nativeSetCrossMatrixOfAcc(mAccMatrix);
                Log.v(TAG, "get acc param " + status);
                ServiceMgr.getInstance().requestGyroParam();
            } else if((cmdType == 244) && (cmdSubType == 5)) {
                // Same layout as the acc branch; the values go to the gyro setters in SensorAPI
                // and the optics request follows.
                float[] mGyroMatrix = new float[9];
                float xof = DataTools.byte2float(buffer, 7);
                float yof = DataTools.byte2float(buffer, 11);
                float zof = DataTools.byte2float(buffer, 15);
                mGyroMatrix[0] = DataTools.byte2float(buffer, 19);
                mGyroMatrix[1] = DataTools.byte2float(buffer, 23);
                mGyroMatrix[2] = DataTools.byte2float(buffer, 27);
                mGyroMatrix[3] = DataTools.byte2float(buffer, 31);
                mGyroMatrix[4] = DataTools.byte2float(buffer, 35);
                mGyroMatrix[5] = DataTools.byte2float(buffer, 39);
                mGyroMatrix[6] = DataTools.byte2float(buffer, 43);
                mGyroMatrix[7] = DataTools.byte2float(buffer, 47);
                mGyroMatrix[8] = DataTools.byte2float(buffer, 51);
                SensorAPI.nativeSetCalibrationValueofGyro(xof, yof, zof);
                SensorAPI.nativeSetCrossMatrixOfGyro(mGyroMatrix);
                Log.v(TAG, "get gyro param " + status);
                ServiceMgr.getInstance().requestOpticsData1();
            }
            else {
                // Any other type and subtype pair is only logged.
                Log.v(TAG, "other unhandled command:" + cmdType + ", subcmd:" + cmdSubType + ", retCode：" + status);
            }
        }
        return buffer;
    }

    /**
     * Treats the value as signed 16-bit: 32768 and above become negative, so 65535 becomes -1. The
     * signed value times 0.06103515625, then /180*π, turns 16384 into 1000 and then about 17.453.
     */
    private float getResultofgyro(int i) {
        float result = 0.0f;
        if(i>=32768){
            i-=65536;
        }
        result = (float) (i * 0.06103515625 / 180 * Math.PI);
        return result;
    }

    /**
     * Same sign handling; the value times 0.000244140625 and 9.80665 (standard gravity) turns 4096
     * into 1.0 and then 9.80665, and 61440 into -4096 and then -9.80665.
     */
    private float getResultofacc(int i) {
        float result = 0.0f;
        if(i>=32768){
            i-=65536;
        }

        result = (float) (i * 0.000244140625 * 9.80665);

        return result;
    }

    /**
     * Reverses getResultofgyro: undoes the /180*π and the 0.06103515625 scale, rounds, and wraps
     * negatives into 0 to 65535, so a rounded -1 becomes 65535 before DataTools.int2bytes.
     */
    public byte[] getbiasofgyro(float acc) {
        int result= (int) (Math.round(acc/Math.PI*180/0.06103515625));
        if(result < 0) {
            result += 65536;
        }

        return DataTools.int2bytes(result);
    }

    /**
     * Reverses getResultofacc: 9.80665 gives 4096, while -9.80665 gives -4096 and is wrapped to
     * 61440 before DataTools.int2bytes.
     */
    public byte[] getbiasofacc(float acc) {
        int result= (int) (Math.round((acc/0.000244140625/9.80665)));
        if(result < 0) {
            result += 65536;
        }

        return DataTools.int2bytes(result);
    }

    /**
     * Receives each motion sample: three acc values and three gyro values already scaled as above,
     * then the key code byte and the timestamp.
     */
    public interface CallBack {
        void setQuat(float x_value, float y_value, float z_value, float q1, float q2, float q3, byte key_code, int ts);
    }
}
