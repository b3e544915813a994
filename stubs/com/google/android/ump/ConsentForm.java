// Stand-in for Google's User Messaging Platform: it acts for a region where consent is asked.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
