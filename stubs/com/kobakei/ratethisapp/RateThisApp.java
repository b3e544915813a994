// Stand-in for the RateThisApp library, which Maven Central does not serve.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** Asks the user to rate the app once it has started 10 times or 7 days after its first start. */
public class RateThisApp {
    private static final int LAUNCHES = 10;
    private static final long DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000;
    private static final String FIRST_START = "first_start", STARTS = "starts", OPT_OUT = "opt_out";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    /** Remembers the first start and counts each start. */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1);
        if (!prefs.contains(FIRST_START)) {
            editor.putLong(FIRST_START, System.currentTimeMillis());
        }
        editor.apply();
    }

    /**
     * Returns nothing; the library's version returns whether it showed the dialog.
     */
    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean due = prefs.getInt(STARTS, 0) >= LAUNCHES
                || System.currentTimeMillis() - prefs.getLong(FIRST_START, System.currentTimeMillis()) >= DAYS_MILLIS;
        if (!due || prefs.getBoolean(OPT_OUT, false)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                    prefs.edit().putBoolean(OPT_OUT, true).apply();
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs.edit().putInt(STARTS, 0).putLong(FIRST_START, System.currentTimeMillis()).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(OPT_OUT, true).apply())
                .show();
    }
}
