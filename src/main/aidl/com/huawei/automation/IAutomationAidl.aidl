package com.huawei.automation;

import com.huawei.automation.ISDKCallback;

interface IAutomationAidl {
    void registerCallback(ISDKCallback callback);
}
