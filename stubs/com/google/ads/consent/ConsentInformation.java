// Stands in for the Google Consent SDK's ConsentInformation (consent-library, not served): the request
// is never located in the EEA, so no consent is asked for.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();
    private boolean underAgeOfConsent;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void setTagForUnderAgeOfConsent(boolean underAge) {
        underAgeOfConsent = underAge;
    }

    public boolean isTaggedForUnderAgeOfConsent() {
        return underAgeOfConsent;
    }

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
