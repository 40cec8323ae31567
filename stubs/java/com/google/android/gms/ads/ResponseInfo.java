/* Stand-in for the Google Mobile Ads 19 API, which no registry here serves: see README. */
package com.google.android.gms.ads;

public class ResponseInfo {
    @Override
    public String toString() {
        return "{ blank stand-in ad }";
    }
}
