/*
 * Stand-in for com.htc.widget.HtcAlertDialog, a dialog of an outside widget library that no
 * registry serves. It is the platform's AlertDialog with only the members that Clicker calls.
 */
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class HtcAlertDialog extends AlertDialog {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final HtcAlertDialog mDialog;

        public Builder(Context context) {
            mDialog = new HtcAlertDialog(context);
        }

        public Builder setMessage(CharSequence message) {
            mDialog.setMessage(message);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mDialog.setOnKeyListener(listener);
            return this;
        }

        public HtcAlertDialog show() {
            mDialog.show();
            return mDialog;
        }
    }
}
