package com.huawei.automation;

interface ISDKCallback {
    String getJSON(String tid);
}
