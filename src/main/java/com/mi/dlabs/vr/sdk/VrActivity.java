package com.mi.dlabs.vr.sdk;

import android.app.Activity;

/**
 * An activity that reports, through mIsAvailable, whether it is between resume and pause.
 */
public class VrActivity extends Activity {
    public boolean mIsAvailable = false;

    @Override
    protected void onResume() {
        super.onResume();
        mIsAvailable = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsAvailable = false;
    }
}
