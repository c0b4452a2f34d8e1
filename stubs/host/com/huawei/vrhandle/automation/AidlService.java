// Stand-in for the automation service (package com.huawei.vrhandle), another program on the phone
// that is not rebuilt: it keeps the callback registered with it and asks it for JSON by request id.
package com.huawei.vrhandle.automation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.automation.IAutomationAidl;
import com.huawei.automation.ISDKCallback;

public class AidlService extends Service {
    private ISDKCallback mCallback;

    private final IAutomationAidl.Stub mBinder = new IAutomationAidl.Stub() {
        @Override
        public void registerCallback(ISDKCallback callback) {
            Log.i("AidlService", "registerCallback");
            mCallback = callback;
        }
    };

    /** Asks the registered callback for the JSON of request tid; null while none is registered. */
    public String requestJson(String tid) throws RemoteException {
        return mCallback == null ? null : mCallback.getJSON(tid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
