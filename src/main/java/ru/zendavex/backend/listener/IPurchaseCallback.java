package ru.zendavex.backend.listener;

/**
 * Told when a purchase started from a premium offer does not go through.
 */
public interface IPurchaseCallback {
    void onFailed();
}
