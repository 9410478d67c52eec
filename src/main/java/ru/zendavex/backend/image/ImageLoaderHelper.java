/*
 * Loads remote images into ImageView widgets through Glide and provides bitmap routines that crop
 * to a circle with an optional border and overlay, apply a mask with optional blur, or scale to a
 * target width. The public helpers pick a placeholder, may rewrite an '@' marker in the URL with a
 * size token from getUrl, and build a transformation object. All of them end in the central
 * loadAndDisplayImage, which configures a RequestBuilder and installs a listener that reschedules
 * failed loads and reports the outcome to an ImageLoadingListener. The first instance created
 * decodes the stub bitmaps and sets the static star colour, so it must exist before the stub
 * getters or avatarStarColor are used. As a GlideModule the class also sets the size of Glide's
 * disk cache.
 */
package ru.zendavex.backend.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.utill.Base64;

public class ImageLoaderHelper implements GlideModule {

    /**
     * Set by getInstance or by whichever constructor runs first; only that instance gets its stub
     * fields filled.
     */
    private static ImageLoaderHelper mSingleton;

    /**
     * Decoded once in the first constructor and shared with the matching stub drawables; used as
     * circle-crop sources for placeholders.
     */
    public Bitmap defaultMaleStubBitmap, defaultFemaleStubBitmap, defaultPhotoStubBitmap;

    /**
     * Lazily creates the shared instance; synchronized so two threads cannot both see null and
     * decode the stubs twice.
     */
    public static synchronized ImageLoaderHelper getInstance() {
        if (mSingleton == null) {
            mSingleton = new ImageLoaderHelper();
        }
        return mSingleton;
    }

    private static final String TAG = "ImageLoader";

    private static final float DEFAULT_BLUR_RADIUS = 25f;

    /**
     * Each failed attempt lowers the count by one and retries only while the result stays above
     * zero, so 5 gives five attempts in all (counts 5, 4, 3, 2, 1) before the failure is reported.
     */
    public static final int DEFAULT_RETRY_COUNT = 5;

    public static final int DEFAULT_RES_MALE = com.chance.dating.R.drawable.stub_default_user_male;
    public static final int DEFAULT_RES_FEMALE = com.chance.dating.R.drawable.stub_default_user_female;
    public static final int DEFAULT_RES_PHOTO = com.chance.dating.R.drawable.stub_default_photo;
    public static final int DEFAULT_FADE_DURABILITY = 300;
    /**
     * Zero is the sentinel for no explicit size; loadCircleImage also passes it as a resource id,
     * where 0 means no placeholder.
     */
    public static final int NO_OVERRIDE = 0;
    public static final int AVATAR_STAR_COLOR = com.chance.dating.R.color.premium_color;

    /**
     * Static but filled by the constructor, so it stays 0 until the first instance is built.
     */
    public static int avatarStarColor;

    private Drawable defaultMaleStubDrawable, defaultFemaleStubDrawable, defaultPhotoStubDrawable;

    /**
     * If an instance already exists, this constructor does nothing, and the new object's stub
     * fields stay null; only the getInstance object should be used for the stub getters.
     */
    public ImageLoaderHelper() {
        if (mSingleton == null) {
            mSingleton = this;
            defaultMaleStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_MALE);
            defaultFemaleStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_FEMALE);
            defaultPhotoStubBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), DEFAULT_RES_PHOTO);

            defaultMaleStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultMaleStubBitmap);
            defaultFemaleStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultFemaleStubBitmap);
            defaultPhotoStubDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), defaultPhotoStubBitmap);

            avatarStarColor = LPApplication.getInstance().getResources().getColor(AVATAR_STAR_COLOR);
        }
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 1024 * 1024 * 100)); // 100 Mb
    }

    /**
     * Same as the sized overload with both sizes left at NO_OVERRIDE, so Glide picks the size from
     * the view.
     */
    public Target<Drawable> loadAndDisplayImage(String smallImageURI, ImageView imageView, int defaultID, boolean isCacheInMemory,
                                             int startFadeDuration, BitmapTransformation transformation, final ImageLoadingListener listListener, final int retryCount) {
        return loadAndDisplayImage(smallImageURI, imageView, defaultID, isCacheInMemory, startFadeDuration, transformation, listListener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
    }

    public Target<Drawable> loadAndDisplayImage(String smallImageURI, ImageView imageView, Drawable defaultDrawable, boolean isCacheInMemory,
                                             int startFadeDuration, BitmapTransformation transformation, final ImageLoadingListener listListener, final int retryCount) {
        return loadAndDisplayImage(smallImageURI, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, retryCount, NO_OVERRIDE, NO_OVERRIDE);
    }

    /**
     * A defaultID of 0 means no placeholder: the stub stays null, and an empty URL then clears the
     * view.
     */
    public Target<Drawable> loadAndDisplayImage(String smallImageURI, ImageView imageView, int defaultID, boolean isCacheInMemory,
                                             int startFadeDuration, BitmapTransformation transformation, final ImageLoadingListener listListener, final int retryCount, int overrideWidth, int overrideHeight) {
        Drawable stub = null;
        if (defaultID != 0) {
            stub = LPApplication.getInstance().getResources().getDrawable(defaultID);
        }
        return loadAndDisplayImage(smallImageURI, imageView, stub, isCacheInMemory, startFadeDuration, transformation, listListener, retryCount, overrideWidth, overrideHeight);
    }

    /**
     * A null view returns null without starting anything. A null or empty URL shows the default
     * drawable and returns null without calling any listener method. Otherwise the request is
     * started and its target is returned.
     */
    public Target<Drawable> loadAndDisplayImage(final String smallImageURL, final ImageView imageView, final Drawable defaultDrawable, final boolean isCacheInMemory,
                                             final int startFadeDuration, final BitmapTransformation transformation, final ImageLoadingListener listListener, final int retryCount,
                                             int overrideWidth, int overrideHeight) {

        if (imageView == null) {
            return null;
        } else if (smallImageURL == null || smallImageURL.isEmpty()) {
            imageView.setImageDrawable(defaultDrawable);
            return null;
        }

        RequestBuilder<Drawable> builder = Glide.with(LPApplication.getInstance()).load(smallImageURL);

        // Ten seconds in milliseconds; a timeout reaches onLoadFailed like any other failure and
        // uses a retry.
        builder.timeout(10000);

        if (defaultDrawable != null) {
            builder.placeholder(defaultDrawable);
        }

        // The size is overridden only when both dimensions are given; a single nonzero value is
        // ignored.
        if (overrideWidth != NO_OVERRIDE && overrideHeight != NO_OVERRIDE) {
            builder.override(overrideWidth, overrideHeight);
        }

        // The caller's flag is inverted because Glide's option disables the memory cache rather
        // than enables it.
        builder.skipMemoryCache(!isCacheInMemory);
        // ALL keeps both the downloaded data and the transformed result on disk, so a retry or a
        // reload with the same transformation can be served from the disk cache.
        builder.diskCacheStrategy(DiskCacheStrategy.ALL);
        if (startFadeDuration > 0) {
            // With cross-fade enabled the placeholder fades out while the image fades in, rather
            // than the image being drawn over it.
            builder.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder(startFadeDuration).setCrossFadeEnabled(true).build()));
        } else {
            builder.dontAnimate();
        }

        builder.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Also works as a null check, since instanceof is false for null.
                if (e instanceof GlideException) {
                    Log.v("TEST", "retry to get image!:" + retryCount + " target:" + target + " url:" + smallImageURL + ""+ e);
                }

                int newRetryCount = retryCount - 1;
                if (newRetryCount > 0) {
                    // A Handler built with no argument uses the looper of the current thread, so
                    // this callback must run on a thread that has one.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Glide would restart the failed request with its old listener
                            Glide.with(LPApplication.getInstance()).clear(imageView);
                            // Each retry passes NO_OVERRIDE, so only the first attempt uses an
                            // explicit override size.
                            loadAndDisplayImage(smallImageURL, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, newRetryCount, NO_OVERRIDE, NO_OVERRIDE);
                        }

                    }, 500);

                } else {
                    // Posted: Glide forbids starting a load (a listener's own retry) inside its callback
                    if (listListener != null)
                        new Handler().post(() -> listListener.onLoadingFailed(smallImageURL, imageView));
                }
                // Returning false lets Glide go on with its own failure handling for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listListener != null)
                    listListener.onLoadingComplete(smallImageURL, imageView, resource);
                // Returning false lets Glide still set the resource into the view.
                return false;
            }

        });

        if (transformation != null) {
            builder.transform(transformation);
        }

        if (listListener != null) {
            // Called synchronously before the request starts, so it always comes before the
            // complete or failed callback.
            listListener.onLoadingStarted(smallImageURL, imageView);
        }

        return imageView != null ? builder.into(imageView) : builder.preload();
    }

    /**
     * The same request setup as the single-URL version, but the first failure moves to the small
     * image instead of retrying the original.
     */
    public Target<Drawable> loadAndDisplayImage(final String originalImageURI, final String smallImageURI, final ImageView imageView, final Drawable defaultDrawable, final boolean isCacheInMemory,
                                             final int startFadeDuration, final BitmapTransformation transformation, final ImageLoadingListener listListener, final int retryCount,
                                             int overrideWidth, int overrideHeight) {

        if (imageView == null) {
            return null;
        } else if (originalImageURI == null || originalImageURI.isEmpty()) {
            imageView.setImageDrawable(defaultDrawable);
            return null;
        }

        RequestBuilder<Drawable> builder = Glide.with(LPApplication.getInstance()).load(originalImageURI);

        builder.timeout(10000);

        if (defaultDrawable != null) {
            builder.placeholder(defaultDrawable);
        }

        if (overrideWidth != NO_OVERRIDE && overrideHeight != NO_OVERRIDE) {
            builder.override(overrideWidth, overrideHeight);
        }

        builder.skipMemoryCache(!isCacheInMemory);
        builder.diskCacheStrategy(DiskCacheStrategy.ALL);
        if (startFadeDuration > 0) {
            builder.transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder(startFadeDuration).setCrossFadeEnabled(true).build()));
        } else {
            builder.dontAnimate();
        }

        builder.listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (e instanceof GlideException) {
                    Log.v("TEST", "retry to get image!:" + retryCount + " target:" + target + " url:" + originalImageURI + ""+ e);
                }

                int newRetryCount = retryCount - 1;
                if (newRetryCount > 0) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Glide would restart the failed request with its old listener
                            Glide.with(LPApplication.getInstance()).clear(imageView);
                            // The first retry falls back to the small image
                            if (retryCount == DEFAULT_RETRY_COUNT) {
                                // This call goes to the single-URL overload, so every later retry
                                // keeps requesting the small image; the original URL is retried
                                // only when the caller passed a count other than
                                // DEFAULT_RETRY_COUNT.
                                loadAndDisplayImage(smallImageURI, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, newRetryCount, NO_OVERRIDE, NO_OVERRIDE);
                            } else {
                                loadAndDisplayImage(originalImageURI, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, newRetryCount, NO_OVERRIDE, NO_OVERRIDE);
                            }
                        }

                    }, 500);

                } else {
                    // Posted: Glide forbids starting a load (a listener's own retry) inside its callback
                    if (listListener != null)
                        new Handler().post(() -> listListener.onLoadingFailed(originalImageURI, imageView));
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listListener != null)
                    listListener.onLoadingComplete(originalImageURI, imageView, resource);
                return false;
            }

        });

        if (transformation != null) {
            builder.transform(transformation);
        }

        if (listListener != null) {
            listListener.onLoadingStarted(originalImageURI, imageView);
        }

        return imageView != null ? builder.into(imageView) : builder.preload();
    }

    /**
     * The user must not be null. A star user gets padding of the border width over a
     * premium-coloured background, which shows as a frame around the image; anyone else gets no
     * padding and a white background.
     */
    public Target<Drawable> setNormalAvatar(AbstractUser user, ImageView imageView, int startFadeDuration, boolean isCacheInMemory, ImageLoadingListener listListener) {
        int borderWidth = LPApplication.getInstance().getBorderWidth();

        if (user.isStar) {
            imageView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            imageView.setBackgroundResource(com.chance.dating.R.color.premium_color);
        } else {
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundResource(com.chance.dating.R.color.white);
        }

        // sexId 1 selects the male stub and any other value selects the female one.
        return loadAndDisplayImage(user.getAvatar(), imageView, user.sexId == 1 ? com.chance.dating.R.drawable.stub_default_user_male : com.chance.dating.R.drawable.stub_default_user_female, isCacheInMemory, startFadeDuration, null, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Builds the placeholder synchronously with the same border, overlay and size as the
     * transformation, so the stub has the same shape as the loaded avatar.
     */
    public Target<Drawable> setCircleAvatar(AbstractUser user, ImageView imageView, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap overlayBitmap, boolean fillBorder, int startFadeDuration, String customUrl, ImageLoadingListener listListener) {
        // A border is drawn only when fillBorder is set and the user is a star; otherwise the
        // width is 0 and the colour null, so makeCircleBitmap draws no ring.
        int borderWidth = fillBorder && user != null && user.isStar ? LPApplication.getInstance().getBorderWidth() : 0;
        Integer borderColor = fillBorder && user != null && user.isStar ? avatarStarColor : null;
        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();

        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        BitmapDrawable defaultDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), makeCircleBitmap(getDefaultResBitmap(getDefaultResId(user)), borderWidth, borderColor, overrideWidth, overrideHeight, overlayBitmap, Glide.get(LPApplication.getInstance()).getBitmapPool()));
        String avatarURL = null;

        // customUrl wins over the user's avatar, and it is also used when user is null; with
        // neither, the URL stays null and the load shows only the placeholder.
        if (user != null) {
            if (customUrl != null) {
                avatarURL = customUrl;
            } else {
                avatarURL = user.getAvatar();
            }
        } else if (customUrl != null) {
            avatarURL = customUrl;
        }

        // The size rewrite needs the user's uid, so it runs only for a non-null user. Both sizes
        // are joined with no separator, e.g. 120 and 120 give "120120", before getUrl encodes
        // them.
        if (user != null && avatarURL != null && overrideWidth > 0 && overrideHeight > 0 && avatarURL.contains("@")) {
            StringBuilder params = new StringBuilder();

            params.append(overrideWidth + "");
            params.append(overrideHeight + "");

            avatarURL = LPApplication.replaceFromEnd(avatarURL, "@", getUrl(user.uid, params.toString()));
        }

        // Appending "&" and the border width (for example "&4" for a star, "&0" otherwise) makes
        // the URL, and so Glide's cache key, differ with the border.
        return loadAndDisplayImage(avatarURL != null ? avatarURL + "&" + borderWidth + (overlayBitmap != null ? "" : "") : avatarURL, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Unlike setCircleAvatar, this decodes the given defaultResId on every call instead of using
     * the cached stubs, and reads the user's avatarURL field directly.
     */
    public Target<Drawable> setCircleMozaicAvatar(AbstractUser user, ImageView imageView, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap overlayBitmap, boolean fillBorder, int startFadeDuration, int defaultResId, int cellSize, String customUrl, ImageLoadingListener listListener) {
        int borderWidth = fillBorder && user != null && user.isStar ? LPApplication.getInstance().getBorderWidth() : 0;
        Integer borderColor = fillBorder && user != null && user.isStar ? avatarStarColor : null;
        BitmapDrawable defaultDrawable = new BitmapDrawable(LPApplication.getInstance().getResources(), makeCircleBitmap(BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), defaultResId), borderWidth, borderColor, overrideWidth, overrideHeight, overlayBitmap, Glide.get(LPApplication.getInstance()).getBitmapPool()));

        String avatarURL = null;
        if (user != null) {
            if (customUrl != null) {
                avatarURL = customUrl;
            } else {
                // customUrl is used only when a user is given; with a null user the URL stays
                // null.
                avatarURL = user.avatarURL;
            }
        }

        // A non-null URL here implies a non-null user, so user.uid is safe. The token joins width,
        // height and cellSize in pixels, e.g. 100, 100 and 16 px give "10010016".
        if (avatarURL != null && overrideWidth > 0 && overrideHeight > 0 && avatarURL.contains("@")) {
            StringBuilder params = new StringBuilder();

            params.append(overrideWidth + "");
            params.append(overrideHeight + "");
            params.append(LPApplication.getInstance().convertDPtoPX(cellSize));

            avatarURL = LPApplication.replaceFromEnd(avatarURL, "@", getUrl(user.uid, params.toString()));
        }

        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();
        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        return loadAndDisplayImage(avatarURL, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Delegates with defaultRes NO_OVERRIDE, which is 0, so no placeholder is set.
     */
    public Target<Drawable> loadCircleImage(final String mURL, ImageView imageView, int borderWidth, Integer borderColor, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap overlayBitmap, int startFadeDuration, ImageLoadingListener listListener) {
        return loadCircleImage(mURL, imageView, borderWidth, borderColor, isCacheInMemory, overrideWidth, overrideHeight, overlayBitmap, startFadeDuration, listListener, NO_OVERRIDE);
    }

    public Target<Drawable> loadCircleImage(final String mURL, ImageView imageView, int borderWidth, Integer borderColor, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap overlayBitmap, int startFadeDuration, ImageLoadingListener listListener, int defaultRes) {
        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();

        transformation.setBorderColor(borderColor);
        transformation.setBorderWidth(borderWidth);
        transformation.setOverlayBitmap(overlayBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        // The sizes go only to the transformation; the request itself is made without a Glide
        // override.
        return loadAndDisplayImage(mURL, imageView, defaultRes, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * The transformation keeps its default settings here, and the memory cache is always on.
     */
    public Target<Drawable> loadCircleImageDom2(final String mURL, ImageView imageView, AbstractUser user, int startFadeDuration, ImageLoadingListener listListener) {
        CircledBitmapGlideTransformation transformation = new CircledBitmapGlideTransformation();
        return loadAndDisplayImage(mURL, imageView, getDefaultResId(user), true, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * The resource id is turned into a placeholder drawable by the id-based overload, where 0
     * means none.
     */
    public Target<Drawable> loadCustomMaskedImage(final String mURL, ImageView imageView, int defaultRes, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap maskBitmap, int startFadeDuration, ImageLoadingListener listListener, boolean appendBlur) {
        MaskedBitmapGlideTransformation transformation = new MaskedBitmapGlideTransformation();

        transformation.setCustomMaskBitmap(maskBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);
        transformation.setAppendBlur(appendBlur);

        return loadAndDisplayImage(mURL, imageView, defaultRes, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    public Target<Drawable> loadCustomMaskedImage(final String mURL, ImageView imageView, Drawable defaultDrawable, boolean isCacheInMemory, int overrideWidth, int overrideHeight, Bitmap maskBitmap, int startFadeDuration, ImageLoadingListener listListener, boolean appendBlur) {
        MaskedBitmapGlideTransformation transformation = new MaskedBitmapGlideTransformation();

        transformation.setCustomMaskBitmap(maskBitmap);
        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);
        transformation.setAppendBlur(appendBlur);

        return loadAndDisplayImage(mURL, imageView, defaultDrawable, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * The user must not be null when the URL contains '@'. Here the sizes go to Glide as an
     * override instead of a transformation, and the URL token is built even when both are 0,
     * giving "00".
     */
    public Target<Drawable> getFittedImage(AbstractUser user, String url, ImageView imageView, int defaultRes, boolean isCacheInMemory, int overrideWidth, int overrideHeight, int startFadeDuration, ImageLoadingListener listListener) {
        if (url != null && url.contains("@")) {
            StringBuilder params = new StringBuilder();

            params.append(overrideWidth + "");
            params.append(overrideHeight + "");

            url = LPApplication.replaceFromEnd(url, "@", getUrl(user.uid, params.toString()));
        }

        return loadAndDisplayImage(url, imageView, defaultRes, isCacheInMemory, startFadeDuration, null, listListener, DEFAULT_RETRY_COUNT, overrideWidth, overrideHeight);
    }

    /**
     * Scaling is done only by the transformation, so Glide loads at the view's size and the
     * transformation then fits it.
     */
    public Target<Drawable> loadFittedImage(String url, ImageView imageView, int defaultRes, boolean isCacheInMemory, int overrideWidth, int overrideHeight, int startFadeDuration, ImageLoadingListener listListener) {
        FittedBitmapGlideTransformation transformation = new FittedBitmapGlideTransformation();

        transformation.setOverrideWidth(overrideWidth);
        transformation.setOverrideHeight(overrideHeight);

        return loadAndDisplayImage(url, imageView, defaultRes, isCacheInMemory, startFadeDuration, transformation, listListener, DEFAULT_RETRY_COUNT);
    }

    /**
     * Returns null for a null or recycled input. On OutOfMemoryError it returns the current
     * intermediate bitmap, which may not be the target size.
     */
    protected Bitmap makeCustomMaskedBitmap(Bitmap bitmap, int targetWidth, int targetHeight, Bitmap maskBitmap, boolean appendBlur, BitmapPool pool) {
        Bitmap result = null;
        boolean isNeedToRecycle = false;

        try {
            if (bitmap == null || bitmap.isRecycled()) {
                Log.e("TEST", "makeCircleBitmap: bitmap is null");
                return null;
            }

            if (appendBlur) {
                Bitmap blurred;
                try {
                    // The quarter-size copy makes the blur cheaper and wider in effect. Target
                    // sizes below 4 give a zero dimension, which createScaledBitmap rejects with
                    // an exception that is not caught here.
                    Bitmap clone = Bitmap.createScaledBitmap(bitmap, targetWidth / 4, targetHeight / 4, true);
                    Bitmap newBitmap = Bitmap.createBitmap(clone.getWidth(), clone.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(newBitmap);

                    canvas.drawBitmap(clone, 0, 0, null);
                    clone.recycle();

                    blurred = blur(newBitmap, DEFAULT_BLUR_RADIUS);
                    try {
                        newBitmap.recycle();
                    } catch (java.lang.OutOfMemoryError e1) {

                    }
                } catch (java.lang.OutOfMemoryError e) {
                    // Not enough memory for the downscaled copy, blur the original instead
                    blurred = bitmap;
                }

                // This blurs a second time: the downscaled copy is blurred twice in all, while the
                // full-size fallback is blurred once.
                bitmap = blur(blurred, DEFAULT_BLUR_RADIUS);
            }

            int width = bitmap.getWidth();
            int heigth = bitmap.getHeight();

            // Only enlarges, and only when the target is bigger than the source in either
            // dimension. It uses the width ratio if that covers the target height, otherwise the
            // height ratio. E.g. 100x50 to 200x200: the width ratio 2 gives height 100, which is
            // below 200, so the ratio 4 gives 400x200.
            if (targetWidth > 0 && targetHeight > 0 && (targetWidth > width || targetHeight > heigth)) {
                float scale = 1;
                // Multiplying by 100f and then dividing by 100 is the same as float division
                // targetWidth / width.
                float ratioW = targetWidth * 100f / width / 100;
                float ratioH = targetHeight * 100f / heigth / 100;

                if ((int) (bitmap.getHeight() * ratioW) >= targetHeight) {
                    scale = ratioW;
                } else {
                    scale = ratioH;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
                isNeedToRecycle = true;
            }

            // Reuses a pooled bitmap of the target size when Glide has one, and allocates a new
            // one otherwise.
            result = pool.get(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            if (result == null) {
                result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Only the mask is drawn with this paint: DST_IN keeps the image pixels where the mask
            // is opaque, scaled by the mask's alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Centring with negative offsets crops the cover-scaled image evenly, e.g. a 400x200
            // image in 200x200 is drawn at (-100, 0).
            canvas.drawBitmap(bitmap, (targetWidth - bitmap.getWidth()) / 2, (targetHeight - bitmap.getHeight()) / 2, null);

            if (maskBitmap != null) {
                // The mask is drawn at its own size from the top-left corner, so it should already
                // match the target size.
                canvas.drawBitmap(maskBitmap, 0, 0, paint);
            }

            // Only the scaled copy made in this method is recycled, never the caller's bitmap or a
            // blurred one, and only below API 26.
            if (isNeedToRecycle && Build.VERSION.SDK_INT < 26) {
                bitmap.recycle();
            }
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
            result = bitmap;
        }

        return result;
    }

    /**
     * Returns null for a null or recycled input. On OutOfMemoryError the break leaves the labelled
     * block and the method returns the working bitmap, scaled or overlaid but not circular.
     */
    public Bitmap makeCircleBitmap(Bitmap bitmap, int borderWidth, Integer borderColor, int targetWidth, int targetHeight, Bitmap overlayBitmap, BitmapPool pool) {
        height: {
            int width;
            int height;
            boolean isNeedToRecycle = false;

            try {
                if (bitmap == null || bitmap.isRecycled()) {
                    Log.e("TEST", "makeCircleBitmap: bitmap is null");
                    return null;
                }

                width = bitmap.getWidth();
                height = bitmap.getHeight();

                // Scales so the shorter side matches the target, which covers a square target.
                // E.g. 200x100 to 50x50 uses the height ratio 0.5, giving 100x50, and the output
                // is 50x50.
                if (targetWidth > 0 && targetHeight > 0) {
                    float scale = 1;

                    if (width > height) {
                        scale = targetHeight * 100f / height / 100;
                    } else {
                        scale = targetWidth * 100f / width / 100;
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);

                    width = targetWidth;
                    height = targetHeight;
                    isNeedToRecycle = true;
                }

                // The overlay is scaled so its width equals targetWidth and drawn at the top-left
                // over a copy of the image. A positive targetWidth is required, since a scale of 0
                // gives a zero size that createScaledBitmap rejects.
                if (overlayBitmap != null) {
                    Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(temp);

                    float scale = 1;

                    scale = targetWidth * 100f / overlayBitmap.getWidth() / 100;
                    overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * scale), (int) (overlayBitmap.getHeight() * scale), true);

                    canvas.drawBitmap(bitmap, new Matrix(), null);
                    canvas.drawBitmap(overlayBitmap, new Matrix(), null);

                    // The scaled copy is no longer needed once it is drawn into temp; the caller's
                    // original is never recycled here.
                    if (isNeedToRecycle && Build.VERSION.SDK_INT < 26) {
                        bitmap.recycle();
                    }

                    bitmap = temp;
                }
            } catch (java.lang.OutOfMemoryError e) {
            	System.gc();
                break height;
            }

            try {
                Bitmap output = null;

                if (pool != null) {
                    output = pool.get(width, height, Bitmap.Config.ARGB_8888);
                }

                if (output == null) {
                    output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                final Paint paint = new Paint();

                if (borderWidth > 0) {
                    paint.setStrokeWidth(borderWidth);
                }

                if (borderColor != null) {
                    paint.setColor(borderColor);
                }

                paint.setAntiAlias(true);

                final Canvas canvas = new Canvas(output);

                // The ring is a full circle in the border colour, and the image circle drawn next
                // is smaller by borderWidth, so a ring of that width stays visible. Without a
                // colour the image still shrinks, leaving a transparent margin.
                if (borderWidth > 0 && borderColor != null) {
                    canvas.drawCircle(width / 2, height / 2, width / 2, paint);
                }

                BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // Centres the image in the output, e.g. a 100x50 image in a 50x50 output is
                // shifted by (-25, 0), so the circle shows its middle.
                matrix.setTranslate(((width - bitmap.getWidth()) / 2), ((height - bitmap.getHeight()) / 2));
                shader.setLocalMatrix(matrix);

                final Paint painted = new Paint();
                painted.setAntiAlias(true);
                painted.setShader(shader);

                // The radius comes from the width only, so a non-square output gets a circle sized
                // to its width.
                canvas.drawCircle(width / 2, height / 2, (width / 2) - borderWidth, painted);

                if (isNeedToRecycle && Build.VERSION.SDK_INT < 26) {
                    bitmap.recycle();
                }

                return output;
            } catch (java.lang.OutOfMemoryError e) {
            	System.gc();
                break height;
            }
        }

        return bitmap;
    }

    /**
     * Keeps the aspect ratio: scales by width when targetWidth is positive, otherwise by height,
     * and otherwise at scale 1. E.g. 400x300 with width 200 gives 200x150.
     */
    protected Bitmap makeFittedBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        if (bitmap == null) {
            Log.e("TEST", "makeFittedBitmap: bitmap is null");
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scale = 1;

        if (targetWidth > 0) {
            scale = targetWidth * 100f / width / 100;
        } else if (targetHeight > 0) {
            scale = targetHeight * 100f / height / 100;
        }

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    /**
     * The user must not be null, and the two sizes are joined with no separator, as in the inline
     * rewrites above.
     */
    public String getImageUrl(AbstractUser user, String url, int width, int height) {
    	StringBuilder params = new StringBuilder();

        params.append(width + "");
        params.append(height + "");

        return LPApplication.replaceFromEnd(url, "@", getUrl(user.uid, params.toString()));
    }

    // XORs the size parameters with bytes of (uid + 51) and returns them Base64-encoded without '/'
    public static String getUrl(long uid, String version) {
        long expires = (uid + 51);
        byte bytes[] = version.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            // The & binds tighter than ^, so byte i of the key is masked to 0..255 before the XOR.
            // Since i % 4 picks the byte, only the low 32 bits of the sum are used, low byte
            // first. E.g. uid 0 and "120120": the bytes at 0 and 4 are XORed with 51, giving 2 and
            // 1, and the rest stay the same.
            bytes[i] = (byte) ((expires >> ((i % 4) * 8)) & 255 ^ (bytes[i] & 255));
        }
        return LPApplication.replaceAllFromEnd(Base64.encode(bytes) + "" + "_", "/", "").toString();
    }

    /**
     * Any id other than the male or female stub, including 0, gets the photo stub.
     */
    public Bitmap getDefaultResBitmap(int defaultResId) {
        if (defaultResId == DEFAULT_RES_MALE) {
            return defaultMaleStubBitmap;
        } else if (defaultResId == DEFAULT_RES_FEMALE) {
            return defaultFemaleStubBitmap;
        } else {
            return defaultPhotoStubBitmap;
        }
    }

    public Drawable getDefaultResDrawable(int defaultResId) {
        if (defaultResId == DEFAULT_RES_MALE) {
            return defaultMaleStubDrawable;
        } else if (defaultResId == DEFAULT_RES_FEMALE) {
            return defaultFemaleStubDrawable;
        } else {
            return defaultPhotoStubDrawable;
        }
    }

    public Drawable getDefaultResDrawable(AbstractUser user) {
        return getDefaultResDrawable(getDefaultResId(user));
    }

    /**
     * Swaps the choice of getDefaultResId: sexId 1 gives the female stub and any other value the
     * male one; a null user maps to 0 and so to the photo stub.
     */
    public Drawable getDefaultResDrawableInverted(AbstractUser user) {
        return getDefaultResDrawable(user == null ? 0 : (user.sexId == 1 ? DEFAULT_RES_FEMALE : DEFAULT_RES_MALE));
    }

    /**
     * A null user gets the photo stub, sexId 1 the male stub, and any other value the female stub.
     */
    public int getDefaultResId(AbstractUser user) {
        return user == null ? DEFAULT_RES_PHOTO : (user.sexId == 1 ? DEFAULT_RES_MALE : DEFAULT_RES_FEMALE);
    }

    /**
     * Creates and destroys a RenderScript context on every call. The U8_4 element expects
     * ARGB_8888 pixels, and the intrinsic blur allows radii from just above 0 up to 25, so
     * DEFAULT_BLUR_RADIUS is the maximum.
     */
    public Bitmap blur(Bitmap bitmapOriginal, float radius) {
        if (bitmapOriginal == null) {
            return null;
        }

        Bitmap bitmapBlurred = Bitmap.createBitmap(bitmapOriginal);

        RenderScript rs = RenderScript.create(LPApplication.getInstance());

        Allocation blurInput = Allocation.createFromBitmap(rs, bitmapOriginal);
        Allocation blurOutput = Allocation.createFromBitmap(rs, bitmapBlurred);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setRadius(radius);
        blur.setInput(blurInput);
        blur.forEach(blurOutput);

        // Copies the blurred pixels back into the bitmap before the allocations are destroyed, so
        // the returned bitmap keeps them.
        blurOutput.copyTo(bitmapBlurred);
        blurInput.destroy();
        blurOutput.destroy();
        blur.destroy();
        rs.destroy();

        return bitmapBlurred;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

    }
}
