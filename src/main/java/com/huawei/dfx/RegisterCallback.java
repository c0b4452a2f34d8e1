package com.huawei.dfx;

/**
 * Handed in by the library's caller through AidlClient.registerJsonCallback; answers the
 * automation service's JSON requests.
 */
public interface RegisterCallback {
    String getJson(String tid);
}
