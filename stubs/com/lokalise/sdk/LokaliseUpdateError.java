/*
 * Stand-in for the Lokalise Android SDK (com.lokalise.sdk.LokaliseUpdateError), written from the
 * app's callers, which only print it.
 */
package com.lokalise.sdk;

/** Why a translation update failed. */
public final class LokaliseUpdateError {
    private final String reason;

    LokaliseUpdateError(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
