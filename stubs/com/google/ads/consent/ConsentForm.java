// Stands in for the Google Consent SDK's ConsentForm (consent-library, not served): the form never
// loads or opens, so isShowing stays false and show does nothing.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {

    private ConsentForm() {
    }

    public void load() {
    }

    public boolean isShowing() {
        return false;
    }

    public void show() {
    }

    public static class Builder {

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm();
        }
    }
}
