// Stand-in for Google's User Messaging Platform: it acts for a region where consent is asked.
package com.google.android.ump;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** The user's answer to the consent form, kept in the app's preferences. */
public class ConsentInformation {
    static final String ANSWER = "ump_consent_to_ads";

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final SharedPreferences prefs;

    ConsentInformation(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Always succeeds and ignores the parameters; the SDK asks a server and can fail.
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    /** A refusal still allows limited ads, so either answer allows requests. */
    public boolean canRequestAds() {
        return prefs.contains(ANSWER);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.REQUIRED;
    }
}
