/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
