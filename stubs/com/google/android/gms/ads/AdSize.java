/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, old API), not the real library: it lets
 * the banner code run and serves no ads.
 */
package com.google.android.gms.ads;

/** The banner sizes a caller can ask for; a size is compared by identity. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
