/*
 * Thin helpers that show a short toast or a one-button alert dialog, called on a thread with a
 * looper, normally the main one.
 */
package com.wellebex.share.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Toasts and message dialogs of the share widgets.
 */
public class MessageUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** A dialog with title, message and one button (listener may be null: the button closes it). */
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener listener,
                                  String title, String buttonText) {
        // An AlertDialog needs an activity context. The dialog is shown at once and no reference
        // to it is kept.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText, listener).show();
    }
}
