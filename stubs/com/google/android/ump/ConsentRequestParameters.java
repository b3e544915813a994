// Stand-in for Google's User Messaging Platform: it acts for a region where consent is asked.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        /**
         * Ignored, unlike the SDK.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
