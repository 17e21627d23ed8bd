// Replacement for play-services-ads' AdRequest: an empty request object built with
// new AdRequest.Builder().build(); the stand-in ads never load anything with it.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
