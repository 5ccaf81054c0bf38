package com.bribevia.starfmlanka;

/**
 * Stand-in for the ad service's settings: the app is built without an ad network, so NONE is the
 * only kind of ad.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdType {
        NONE
    }
}
