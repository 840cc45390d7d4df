package com.galdetro.mobileit.unifilebase.errormanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Holds the code of the last error and shows it. Each code has a message (errorMessage.<code>)
 * and a list of suggestions (errorMapper.<code>) in the app's resources.
 */
public class ErrorManager {
    public static Context appContext;
    public static String errorCode = "NoError";

    /**
     * Shows the message and suggestions of the current errorCode in a dialog on appContext.
     * The error is handled once its dialog is closed: errorCode goes back to NoError.
     */
    public static void displayErrorDialog() {
        String packageName = appContext.getPackageName();
        int messageId = appContext.getResources().getIdentifier(errorCode, "errorMessage", packageName);
        int suggestionsId = appContext.getResources().getIdentifier(errorCode, "errorMapper", packageName);

        StringBuilder message = new StringBuilder();
        if (messageId != 0) {
            message.append(appContext.getString(messageId));
        }
        if (suggestionsId != 0) {
            for (String suggestion : appContext.getResources().getStringArray(suggestionsId)) {
                message.append("\n\u2022 ").append(suggestion);
            }
        }

        new AlertDialog.Builder(appContext)
                .setTitle("uniFile")
                .setMessage(message.toString())
                .setPositiveButton("Ok", null)
                .show()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        errorCode = "NoError";
                    }
                });
    }
}
