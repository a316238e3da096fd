// Stand-in for Google's ads SDK (an ad service, not rebuilt here): the request that an ad loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
