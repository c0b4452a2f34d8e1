/*
 * Listens for broadcast actions carrying new notifications, incoming phone calls and call
 * dismissals, and forwards each to native code. startNotificationReceiver registers one shared
 * receiver instance on an activity and stopNotificationReceiver removes it, with sRegistered
 * keeping either from acting twice in a row. onReceive shows a notification only if it comes from
 * a package on a fixed list, turning that app's icon into a bitmap first. Incoming call details
 * are kept in sPhoneData until the call is dismissed, so refreshCallingStatus can send them to
 * native code again.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String ACTION_NEW_NOTIFICATION = "com.mi.dlabs.vr.ACTION_NEW_NOTIFICATION";
    private static final String ACTION_NEW_PHONE_CALL =     "com.mi.dlabs.vr.ACTION_NEW_PHONE_CALL";
    private static final String ACTION_PHONE_CALL_DISMISSED = "com.mi.dlabs.vr.ACTION_PHONE_CALL_DISMISSED";
    private static final String EXTRA_NOTIFICATION =         "com.mi.dlabs.vr.EXTRA_NOTIFICATION";
    private static final String EXTRA_PHONE_NUMBER = "com.mi.dlabs.vr.EXTRA_PHONE_NUMBER";
    private static final String EXTRA_DISPLAY_NAME = "com.mi.dlabs.vr.EXTRA_DISPLAY_NAME";
    /**
     * Tracks whether sInstance is currently registered; it is static, so it is shared by every
     * activity that calls start or stop.
     */
    private static boolean sRegistered = false;
    private static NotificationReceiver sInstance = new NotificationReceiver();
    /**
     * Set true when a call arrives and false when it is dismissed; it is public so other code can
     * read the current call state.
     */
    public static boolean sIsCalling = false;

    public static void startNotificationReceiver(Activity act) {
        if (!sRegistered) {
            IntentFilter notificationFilter = new IntentFilter();
            notificationFilter.addAction(ACTION_NEW_NOTIFICATION);
            notificationFilter.addAction(ACTION_NEW_PHONE_CALL);
            notificationFilter.addAction(ACTION_PHONE_CALL_DISMISSED);
            // The same static instance is registered every time, which lets
            // stopNotificationReceiver unregister exactly that object later.
            act.registerReceiver(sInstance, notificationFilter);
            sRegistered = true;
        }
    }

    public static void stopNotificationReceiver(Activity act) {
        if (sRegistered) {
            act.unregisterReceiver(sInstance);
            sRegistered = false;
        }
    }

    /**
     * Exact, case-sensitive match against four fixed package names; a null name matches none of
     * them and yields false.
     */
    public boolean IsValidNotification(String packageName) {
        String[] validPackages = {"com.tencent.mobileqq", "com.tencent.mm", "com.xiaomi.channel", "com.android.mms"};
        for (int i = 0; i < validPackages.length; i++) {
            if (validPackages[i].equals(packageName))
                return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_NEW_NOTIFICATION.equals(action)) {
            // The title and text read below fall back to an empty string when the notification has
            // no such extra.
            StatusBarNotification statusBarNotification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
            Log.v("VrLib", "New Notification arrived, package=" + statusBarNotification.getPackageName()
                    + ", title=" + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").toString()
                    + ", text is " + statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString());

            // Notifications from any package not on the list are only logged.
            if (IsValidNotification(statusBarNotification.getPackageName())) {
                try {
                    Drawable icon = context.getPackageManager().getApplicationIcon(statusBarNotification.getPackageName());
                    Bitmap bitmap;
                    if (icon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) icon).getBitmap();
                    } else {
                        // Adaptive and vector icons are drawn into a bitmap of their own size.
                        bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Stretches the icon over the whole bitmap; because Math.max clamps each
                        // side to at least 1, an icon reporting an intrinsic size of -1 by -1 is
                        // drawn into a 1 by 1 bitmap.
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);
                    }
                    // The notification's own when field is passed on as the timestamp.
                    nativeShowNotification(
                            statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE, "").toString(),
                            statusBarNotification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT, "").toString(),
                            bitmap,
                            statusBarNotification.getNotification().when);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package's icon cannot be found, the notification is logged and not
                    // shown.
                    Log.e("NotificationReceiver", e.toString());
                }
            }
        } else if (ACTION_NEW_PHONE_CALL.equals(action)) {
            sIsCalling = true;
            final String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
            String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
            Bitmap bitmap = null;
            // A missing name, or a name that only repeats the number, is replaced by the
            // unknown_contact string; for example, name 555 with number 555 shows that string.
            if ((displayName == null) || displayName.equals(phoneNumber))
                displayName = context.getResources().getString(R.string.unknown_contact);
            try {
                Log.v("VrLib", "incoming phone call, num=" + phoneNumber + " display name=" + displayName);
                // If the phone resource is missing, the error is logged and nativeNewPhoneCall is
                // skipped, but the call is still recorded below with a null icon.
                Drawable icon = context.getResources().getDrawable(R.raw.phone, null);
                bitmap = ((BitmapDrawable) icon).getBitmap();
                nativeNewPhoneCall(phoneNumber, displayName, bitmap);
            } catch (Resources.NotFoundException e) {
                Log.e("NotificationReceiver", e.toString());
            }
            // The call is recorded after the native call so that refreshCallingStatus can replay
            // the same details later.
            sPhoneData = new PhoneData();
            sPhoneData.displayName = displayName;
            sPhoneData.phoneNumber = phoneNumber;
            sPhoneData.icon = bitmap;
        } else if (ACTION_PHONE_CALL_DISMISSED.equals(action)) {
            // Clearing the saved call first means a later refreshCallingStatus sends nothing.
            sPhoneData = null;
            sIsCalling = false;
            nativePhoneCallDismissed();
        }
    }

    /**
     * Holds the details of the last incoming call; it is written only in onReceive.
     */
    private class PhoneData {
        public String displayName;
        public String phoneNumber;
        public Bitmap icon;
    };

    private static PhoneData sPhoneData = null;

    /**
     * Resends the saved call to native code, and does nothing when no call is pending.
     */
    public static void refreshCallingStatus() {
        if (sPhoneData != null)
            nativeNewPhoneCall(sPhoneData.phoneNumber, sPhoneData.displayName, sPhoneData.icon);
    }

    private static native void nativeNewPhoneCall(String phone, String displayName, Bitmap icon);
    private static native void nativePhoneCallDismissed();
    private static native void nativeShowNotification(String title, String text, Bitmap icon, long timeStamp);
}
