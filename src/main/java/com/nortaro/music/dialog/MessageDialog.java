/*
 * Wraps an AlertDialog.Builder. The setters only fill the builder, and show builds a new dialog
 * from it and shows it, so every setting must come before show. Both buttons route to this
 * object's onClick.
 */
package com.nortaro.music.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.nortaro.music.dialog.listener.DialogListenerAdapter;

/**
 * A message with a positive and a negative button. A click tells the listener and closes the
 * dialog.
 */
public class MessageDialog implements DialogInterface.OnClickListener {
    private final AlertDialog.Builder builder;
    /**
     * Starts as a listener that does nothing, so a click never meets a null listener.
     */
    private DialogListenerAdapter dialogListener = new DialogListenerAdapter();

    public MessageDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setTitleText(String text) {
        builder.setTitle(text);
    }

    public void setMessageText(String text) {
        builder.setMessage(text);
    }

    public void setPositiveButtonText(String text) {
        builder.setPositiveButton(text, this);
    }

    public void setNegativeButtonText(String text) {
        builder.setNegativeButton(text, this);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setDialogListener(DialogListenerAdapter listener) {
        dialogListener = listener;
    }

    public void show() {
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive counts as negative; this class sets only these two.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialogListener.onPositive();
        } else {
            dialogListener.onNegative();
        }
    }
}
