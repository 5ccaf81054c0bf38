package com.bribevia.starfmlanka;

/**
 * Tells whether the device is online. TODO(issue 6).
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isConnected() {
        return true;
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
