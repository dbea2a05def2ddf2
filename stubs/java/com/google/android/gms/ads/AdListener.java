/*
 * Stand-in for Google's ad listener, which can't be had here. The stand-in ads never call it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only onAdClosed exists in this stub; the real AdListener also has callbacks such as
     * onAdLoaded and onAdOpened.
     */
    public void onAdClosed() {
    }
}
