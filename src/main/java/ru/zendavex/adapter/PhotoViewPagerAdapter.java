/*
 * Backs a ViewPager that shows one zoomable full-screen photo per page. Photos arrive through
 * setPhotos, which can move the chosen photo to the front and replaces the list only when its URLs
 * differ, or through addPhotos. For each page, instantiateItem inflates a layout and starts
 * loading photo.getImage640x480(); an anonymous listener then swaps the stub and progress views
 * for the image and retries failed loads. setPhotoStubResId should be called before pages are
 * created, since the loading stub draws that field. getItemPosition makes the pager rebuild every
 * page after notifyDataSetChanged.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.chance.dating.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.ui.LPImageViewTouch;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.ui.ViewUserFragment;
import ru.zendavex.view.LPViewPager;

/**
 * Адаптер, который обеспечиваем отрисовку фотографии в полноэкранном режиме на весь экран
 */

public class PhotoViewPagerAdapter extends PagerAdapter
{
    private Activity mContext;

    /**
     * Held weakly; setPhotos reads it, and once it is cleared get() returns null, which fails the
     * instanceof test, so the selected photo is moved to the front.
     */
    private WeakReference<Fragment> parentFragment;

    private final LayoutInflater mInflater;

    private List<Photo> mPhotos = new ArrayList<Photo>();

    /**
     * Only setPhotoStubResId assigns this; onLoadingStarted draws it into the loading stub.
     */
    private int photoStubResId;

    private View root;

    /**
     * True when the parent is a ViewUserFragment whose getMode() returns 2; pages are then not
     * linked to the root's button and panel views.
     */
    private boolean isViewAlbumMode = false;

    private WeakReference<LPViewPager> parentPager;

    public PhotoViewPagerAdapter(Activity c, View rootView, Fragment parentFragment, LPViewPager parentPager, int photoStubResId)
    {
        mInflater = c.getLayoutInflater();
        mContext = c;
        this.root = rootView;
        this.parentFragment = new WeakReference<Fragment>(parentFragment);
        this.parentPager = new WeakReference<LPViewPager>(parentPager);
        if (parentFragment instanceof ViewUserFragment)
        {
            // режим просмотра альбома
            if (((ViewUserFragment) parentFragment).getMode() == 2)
            {
                isViewAlbumMode = true;
            }
        }
    }

    @Override
    public View instantiateItem(ViewGroup collection, int position)
    {
        // Out-of-range positions return null and add nothing to the container.
        if (mPhotos != null && position < mPhotos.size())
        {
            final Photo photo = mPhotos.get(position);

            // Inflated without a parent; collection.addView below attaches it, and the view itself
            // is returned as the page key that isViewFromObject compares against.
            final View view = mInflater.inflate(R.layout.view_user_photo, null);

            final LPImageViewTouch icon = (LPImageViewTouch) view.findViewById(R.id.view_user_photo_img_view_touch_photo);
            // Zoom is limited to 1x–12x, and double tap stays off until the image loads; display
            // type NONE is kept while loading and switched to FIT_TO_SCREEN in onLoadingComplete.
            icon.setMinScale(1.0f);
            icon.setMaxScale(12.0f);
            icon.setDoubleTapEnabled(false);
            icon.setDisplayType(ImageViewTouchBase.DisplayType.NONE);
            // Hands the touch view three views from the fragment root, with null as the first
            // argument; skipped in album view mode or when there is no root.
            if (root != null && !isViewAlbumMode)
            {
                icon.setViews(null,
                        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper),
                        root.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel),
                        root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel));
            }
            ImageLoadingListener imageLoadingListener = new ImageLoadingListener()
            {
                // Retry budget per page, shared across retries because each retry passes this same
                // listener. Each failure while the counter is above 0 reloads the same URL, so
                // with 3 a photo gets at most four attempts, and the fourth failure leaves it at
                // -1.
                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View loadedView)
                {
                    icon.setDoubleTapEnabled(false);
                    view.findViewById(R.id.image_loader_progress).setVisibility(View.VISIBLE);
                    ImageView loadingStub = (ImageView) view.findViewById(R.id.loading_stub);
                    loadingStub.setVisibility(View.VISIBLE);
                    loadingStub.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View loadedView)
                {
                    // A failure hides only the progress indicator; the stub stays visible under
                    // the retry or as the final state.
                    turnOffLoadingMessage(view, true);
                    if (tryCount-- > 0)
                    {
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, this, 5, 0, 0);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View loadedView, Drawable loadedDrawable)
                {
                    // Hides both progress and stub, then fits the image to the screen and enables
                    // double-tap zoom.
                    turnOffLoadingMessage(view, false);
                    icon.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    icon.setDoubleTapEnabled(true);
                }
            };
            ImageLoaderHelper.getInstance().loadAndDisplayImage(photo.getImage640x480(), icon, 0, true, 300, null, imageLoadingListener, 5, 0, 0);
            collection.addView(view);
            return view;
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == ((View) object);
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view)
    {
        collection.removeView((View) view);
    }

    /**
     * Returns true when the album, after any reordering, has the same photo URLs in the same order
     * as now, and leaves the list untouched; otherwise it replaces the list and returns false.
     * album.photos is copied first, so the album itself is not reordered. The pager is not
     * notified here.
     */
    public boolean setPhotos(Album album, int selectedPosition)
    {
        List<Photo> otherPhotos = new ArrayList<Photo>(album.photos);

        Log.v("TEST", "parentFragment.get():" + parentFragment.get());

        if (!(parentFragment.get() instanceof ViewUserAlbumsPhotoFragment))
        {
            // Если фрагмент у нас не ViewUserAlbumsPhotoFragment, то нужно переставить выбранное фото в начало
            if (selectedPosition > 0 && selectedPosition < otherPhotos.size())
            {
                // Example: photos [A, B, C] with selectedPosition 2 become [C, A, B]; position 0
                // or an out-of-range index keeps the order.
                Photo selectedPhoto = otherPhotos.get(selectedPosition);
                otherPhotos.remove(selectedPosition);
                otherPhotos.add(0, selectedPhoto);
            }
        }

        boolean allEquals = mPhotos.size() == otherPhotos.size();
        if (allEquals)
        {
            for (int i = 0; i < mPhotos.size(); i++)
            {
                if (mPhotos.get(i).mUrl.equals(otherPhotos.get(i).mUrl) == false)
                {
                    allEquals = false;
                    break;
                }
            }
        }
        if (allEquals == false)
        {
            mPhotos.clear();
            mPhotos.addAll(otherPhotos);
        }
        return allEquals;
    }

    public void clearPhotos()
    {
        if (mPhotos != null)
        {
            mPhotos.clear();
        }
    }

    public void addPhotos(List<Photo> photos)
    {
        mPhotos.addAll(photos);
    }

    public Photo getItem(int position)
    {
        return position >= getCount() ? null : mPhotos.get(position);
    }

    /**
     * With isFailure false it also hides the loading stub; a null view or missing child views are
     * skipped.
     */
    private void turnOffLoadingMessage(View view, boolean isFailure)
    {
        if (view != null)
        {
            View progress = view.findViewById(R.id.image_loader_progress);
            if (progress != null)
            {
                progress.setVisibility(View.GONE);
            }
            if (isFailure == false)
            {
                View loadingStub = view.findViewById(R.id.loading_stub);
                if (loadingStub != null)
                {
                    loadingStub.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setPhotoStubResId(int photoStubResId)
    {
        this.photoStubResId = photoStubResId;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged all
        // pages are destroyed and re-instantiated from the current list.
        return POSITION_NONE;
    }


}
