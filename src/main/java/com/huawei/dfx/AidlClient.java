/*
 * Binds an Android context to a fixed automation AIDL service in another package. Once that
 * service connects, it registers a binder callback so the service can request JSON from this side.
 * onServiceConnected stores the remote interface and then calls registerCallback. Each getJSON
 * request from the service reaches VRUnityListener, which forwards it to the handler stored by
 * registerJsonCallback. unInit unbinds the connection made by the last initConnection call.
 */
package com.huawei.dfx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

public class AidlClient {
    /**
     * This is read on every getJSON call, so the handler can be set before or after connecting.
     */
    private RegisterCallback mJsonCallBack;
    /**
     * This is null until onServiceConnected runs, and it is null again after a disconnect or a
     * rebind.
     */
    protected IAutomationAidl mService;
    ServiceConnection mServiceConnection;

    class VRUnityListener extends ISDKCallback.Stub {
        /**
         * With no handler set, a tid of "7" returns "getJSON 7".
         */
        public String getJSON(String tid) throws RemoteException {
            Log.i("SKDAuto", "getJSON " + tid);
            if (AidlClient.this.mJsonCallBack != null) {
                return AidlClient.this.mJsonCallBack.getJson(tid);
            }
            return "getJSON " + tid;
        }
    }

    public void initConnection(Context unityActivity) {
        // A connection from an earlier call stays bound after a disconnect; it is unbound here, so
        // unInit releases the only binding.
        if (this.mServiceConnection != null) {
            unityActivity.unbindService(this.mServiceConnection);
            this.mService = null;
        }
        this.mServiceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference makes registerCallback do nothing.
                AidlClient.this.mService = null;
                Log.i("SKDAuto", "Binding - Service disconnected");
            }

            public void onServiceConnected(ComponentName name, IBinder boundService) {
                AidlClient.this.mService = IAutomationAidl.Stub.asInterface(boundService);
                Log.i("SKDAuto", "Binding is done - Service connected");
                AidlClient.this.registerCallback();
            }
        };
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService"));
        // BIND_AUTO_CREATE starts the service if needed; the callback is registered in
        // onServiceConnected once binding completes.
        unityActivity.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * This does nothing while unconnected. A RemoteException is only printed, so the service has
     * no callback until the next connect.
     */
    void registerCallback() {
        if (this.mService != null) {
            try {
                Log.i("SKDAuto", "registerCallback in");
                this.mService.registerCallback(new VRUnityListener());
                Log.i("SKDAuto", "registerCallback out");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerJsonCallback(RegisterCallback registerCallback) {
        this.mJsonCallBack = registerCallback;
    }

    /**
     * This must follow initConnection, because it unbinds the connection stored there.
     */
    public void unInit(Context unityActivity) {
        unityActivity.unbindService(this.mServiceConnection);
    }
}
