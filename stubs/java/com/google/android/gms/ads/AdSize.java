/*
 * Stand-in for Google's ad sizes, which can't be had here.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height in this stub, unlike the library's BANNER, which is 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
