/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "{ ready }";
    }
}
