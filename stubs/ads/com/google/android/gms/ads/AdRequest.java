/*
 * Stand-in for the ads SDK's AdRequest, which cannot run here: only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
