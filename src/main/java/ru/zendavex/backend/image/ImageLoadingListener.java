package ru.zendavex.backend.image;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Progress of one image load started through ImageLoaderHelper.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    /**
     * Called once the retries are used up.
     */
    void onLoadingFailed(String imageUri, View view);

    void onLoadingComplete(String imageUri, View view, Drawable loadedImage);
}
