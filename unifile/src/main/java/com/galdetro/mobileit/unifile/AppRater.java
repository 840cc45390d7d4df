/*
 * Counts app launches in the "apprater" preferences and shows a rating prompt once both thresholds
 * below are met. Either "Rate uniFile" or "No, thanks" writes a flag that stops all later counting
 * and prompting. "Remind me later" writes nothing, so the prompt comes back on every later launch.
 */
package com.galdetro.mobileit.unifile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, after LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days since the
 * first, asks the user to rate the app until they rate it or decline.
 */
public class AppRater {
    /**
     * Both limits must hold together: at least this many days since the first launch and at least
     * LAUNCHES_UNTIL_PROMPT launches.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set, this returns before counting, so the stored counts stay frozen
        // from then on.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // The count includes this launch, so the seventh call gives 7 and meets the launch limit.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored value of 0 means no first launch has been recorded yet. The current time is
        // then taken as the first launch.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunch);
        }

        // 3 * 24L * 60 * 60 * 1000 is 259,200,000 ms. The L keeps the product in long arithmetic.
        // With the first launch at time T, the prompt can appear only from T + 259,200,000 onward.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, editor);
        }
        // The new count is committed even when the dialog is shown. The dialog's buttons later
        // commit their flag through the same editor.
        editor.commit();
    }

    static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        new AlertDialog.Builder(context)
                .setTitle("Rate uniFile")
                .setMessage("If you enjoy using uniFile, please take a moment to rate it.")
                .setPositiveButton("Rate uniFile", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Setting this flag makes every later app_launched call return at the
                        // first check.
                        editor.putBoolean("dontshowagain", true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton("Remind me later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
