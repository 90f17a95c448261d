/*
 * MessageDialog starts with one of these, so a dialog without a listener of its own still has one
 * to call.
 */
package com.nortaro.music.dialog.listener;

/**
 * Answers a MessageDialog's buttons. Both do nothing; callers override the ones they need.
 */
public class DialogListenerAdapter {
    public void onPositive() {
    }

    public void onNegative() {
    }
}
