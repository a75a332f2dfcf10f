// Stands in for the Google Consent SDK's ConsentStatus (consent-library, not served).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
