/*
 * Builds a dialog from a fixed layout. The Builder collects a title, a message, and the neutral
 * button's text resource and listener. create then inflates the layout, fills its views and wires
 * the button. create reads the builder's fields once, so setter calls made afterwards do not
 * change a dialog already made.
 */
package com.mi.dlabs.vr.sdk.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mi.dlabs.vr.sdk.R;

/**
 * Alert dialog shown from R.layout.mi_vr_alert_dialog: a title, a message and one neutral button.
 */
public class MiVrAlertDialog extends Dialog {

    public MiVrAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        /**
         * A string resource id. If setNeutralButton is never called it stays 0, and setText(0) at
         * create fails the resource lookup.
         */
        private int mNeutralTextId;
        private DialogInterface.OnClickListener mNeutralListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            mNeutralTextId = textId;
            mNeutralListener = listener;
            return this;
        }

        public MiVrAlertDialog create() {
            // Each create call builds a new dialog, so one builder can make several dialogs with
            // the same content.
            final MiVrAlertDialog dialog = new MiVrAlertDialog(mContext);
            dialog.setContentView(R.layout.mi_vr_alert_dialog);
            ((TextView) dialog.findViewById(R.id.alertTitle)).setText(mTitle);
            ((TextView) dialog.findViewById(R.id.message)).setText(mMessage);
            Button neutral = dialog.findViewById(R.id.button3);
            neutral.setText(mNeutralTextId);
            neutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional. With or without it the dialog is dismissed after
                    // the click, so a listener still sees the dialog showing.
                    if (mNeutralListener != null) {
                        mNeutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                    dialog.dismiss();
                }
            });
            return dialog;
        }
    }
}
