// Stand-in for Google's User Messaging Platform: it acts for a region where consent is asked.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).canRequestAds()) {
            listener.onConsentFormDismissed(null);
        } else {
            showPrivacyOptionsForm(activity, listener);
        }
    }

    /** The consent form: it keeps the answer and calls the listener when it closes. */
    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        // The real platform shows a form it loads. This stub instead shows a plain dialog and
        // keeps the answer as one boolean preference.
        new AlertDialog.Builder(activity)
                .setTitle("Ads")
                .setMessage("Do you consent to personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> info.prefs.edit().putBoolean(ConsentInformation.ANSWER, true).apply())
                .setNegativeButton("Do not consent", (dialog, which) -> info.prefs.edit().putBoolean(ConsentInformation.ANSWER, false).apply())
                .setOnDismissListener(dialog -> listener.onConsentFormDismissed(null))
                .show();
    }
}
