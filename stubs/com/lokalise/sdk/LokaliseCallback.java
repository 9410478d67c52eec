/*
 * Stand-in for the Lokalise Android SDK (com.lokalise.sdk.LokaliseCallback), written from the
 * app's callers (LPApplication, SplashActivity).
 */
package com.lokalise.sdk;

/** Hears the outcome of {@link Lokalise#updateTranslations()}. */
public interface LokaliseCallback {
    void onUpdated(long oldBundleId, long newBundleId);

    void onUpdateFailed(LokaliseUpdateError error);

    void onUpdateNotNeeded();
}
