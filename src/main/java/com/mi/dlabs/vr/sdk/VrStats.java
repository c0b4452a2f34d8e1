/*
 * Measures how long an activity stays in the foreground and reports it by broadcast.
 * onActivityResume stores the wall-clock time; onActivityPause computes the elapsed milliseconds
 * and sends an intent limited to one receiving package, carrying this app's package name, the
 * duration and the engine type.
 */
package com.mi.dlabs.vr.sdk;

import android.content.Context;
import android.content.Intent;

public class VrStats {

    /**
     * Suggested engineType values; the constructor accepts any string.
     */
    public static final String ENGINE_TYPE_OPENGL = "ENGINE_TYPE_OPENGL";
    public static final String ENGINE_TYPE_UNITY = "ENGINE_TYPE_UNITY";
    public static final String ENGINE_TYPE_UNREAL = "ENGINE_TYPE_UNREAL";

    public static final String ACTION_STATISTIC_APP_USING_TIME = "com.mi.dlabs.vr.vrbiz.intent.action.STATISTIC_APP_USING_TIME";
    public static final String EXTRA_APP_PACKAGE_NAME = "EXTRA_APP_PACKAGE_NAME";
    public static final String EXTRA_APP_USING_TIME = "EXTRA_APP_USING_TIME";
    public static final String EXTRA_APP_ENGINE_TYPE = "EXTRA_APP_ENGINE_TYPE";

    private Context mContext;
    /**
     * 0 means no resume yet, so a pause before any resume sends nothing. It is never cleared, so a
     * second pause measures from the same resume. Example: resume at 10000 ms and pause at 12500
     * ms report 2500.
     */
    private long mActivityResumeTS = 0;
    private String mEngineType = "";

    public VrStats(Context context, String engineType) {
        mContext = context.getApplicationContext();
        mEngineType = engineType;
    }

    public void onActivityResume() {
        mActivityResumeTS = System.currentTimeMillis();
    }

    public void onActivityPause() {
        if (mActivityResumeTS > 0) {
            long usingLatency = System.currentTimeMillis() - mActivityResumeTS;
            Intent intent = new Intent(ACTION_STATISTIC_APP_USING_TIME);
            intent.putExtra(EXTRA_APP_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(EXTRA_APP_USING_TIME, usingLatency);
            intent.putExtra(EXTRA_APP_ENGINE_TYPE, mEngineType);
            intent.setPackage("com.mi.dlabs.vr.thor");
            mContext.sendBroadcast(intent);
        }
    }
}
