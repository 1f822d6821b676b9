package com.lorroto.suara.knalpot.motor;

/**
 * Stand-in for the ad service: the screens' ad calls do nothing, so the screens run without ads.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load the ad shown in R.id.contentAdLayout. */
    public static void loadContentAd() {
    }

    /** Would resume the ads when a screen comes back. */
    public static void resume() {
    }
}
