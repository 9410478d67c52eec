/*
 * Backs a ViewPager of profile photos for one user, where each page is a plain ImageView. The list
 * is replaced with setPhotos or extended with addPhotos. setUser must run before any page is
 * created, because instantiateItem reads user.uid to build each request URL. While loading, each
 * page shows the stub from photoStubResId, and a failed load is retried up to three more times.
 * getItemPosition forces all pages to be rebuilt on notifyDataSetChanged.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.image.ImageLoadingListener;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.view.LPViewPager;

/**
 * Просмотр фото в профиле через ADAPTER VIEW
 */

public class ProfilePhotoViewPagerAdapter extends PagerAdapter
{
    private Activity mContext;

    private WeakReference<BaseFragment> parentFragment;

    private final LayoutInflater mInflater;

    private List<Photo> mPhotos = new ArrayList<Photo>();

    public WeakReference<LPViewPager> parentPager;

    private int photoStubResId;

    private AbstractUser user;

    /**
     * Unlike the full-screen adapter, this one stores the stub resource here, and
     * setPhotoStubResId can change it later.
     */
    public ProfilePhotoViewPagerAdapter(Activity c, BaseFragment parentFragment, LPViewPager parentPager, int photoStubResId)
    {
        mInflater = c.getLayoutInflater();
        mContext = c;
        this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
        this.parentPager = new WeakReference<LPViewPager>(parentPager);
        this.photoStubResId = photoStubResId;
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
     * Clears before copying, so newPhotos must not be the list returned by getItems, or the result
     * is empty. The pager is not notified here.
     */
    public void setPhotos(List<Photo> newPhotos)
    {
        mPhotos.clear();
        mPhotos.addAll(newPhotos);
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
     * Returns the adapter's own backing list, not a copy; changes to it show up in the pages after
     * the next notifyDataSetChanged.
     */
    public List<Photo> getItems()
    {
        return mPhotos;
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    /**
     * Hides the progress view and, when isFailure is false, also the loading stub; a null view or
     * missing children are ignored.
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

    @Override
    public View instantiateItem(ViewGroup collection, int position)
    {
        if (mPhotos != null && position < getCount())
        {
            final View view = mInflater.inflate(R.layout.view_profile_user_photo, null);
            final ImageView icon = (ImageView) view.findViewById(R.id.view_profile_user_photo);
            // The request URL comes from LPApplication.replaceFromEnd applied to the photo's mUrl
            // with "@" and the string ImageLoaderHelper.getUrl builds from the user's uid and
            // avatarSize written twice; for example, an avatarSize of 200 gives "200200".
            String photoUrl = LPApplication.replaceFromEnd(
                    mPhotos.get(position).mUrl,
                    "@",
                    ImageLoaderHelper.getUrl(user.uid, OtherUserProfileFragment.avatarSize + "" + OtherUserProfileFragment.avatarSize + ""));

            ImageLoadingListener imageLoadingListener = new ImageLoadingListener()
            {
                // Per-page retry budget: each failure while it is above 0 reloads photoUrl with
                // this same listener, so one page makes at most four attempts.
                int tryCount = 3;

                @Override
                public void onLoadingStarted(String imageUri, View loadedView)
                {
                    ImageView loadingStub = (ImageView) view.findViewById(R.id.loading_stub);
                    loadingStub.setVisibility(View.VISIBLE);
                    loadingStub.setImageResource(photoStubResId);
                }

                @Override
                public void onLoadingFailed(String imageUri, View loadedView)
                {
                    if (tryCount-- > 0)
                    {
                        ImageLoaderHelper.getInstance().loadAndDisplayImage(photoUrl, icon, 0, true, 300, null, this, 5, OtherUserProfileFragment.avatarSize, OtherUserProfileFragment.avatarSize);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View loadedView, Drawable loadedDrawable)
                {
                }
            };
            // The last two arguments are avatarSize twice, matching the retry call, where the
            // full-screen adapter passes 0 and 0.
            ImageLoaderHelper.getInstance().loadAndDisplayImage(photoUrl, icon, 0, true, 300, null, imageLoadingListener, 5, OtherUserProfileFragment.avatarSize, OtherUserProfileFragment.avatarSize);
            collection.addView(view);
            return view;
        }
        return null;
    }

    public void setPhotoStubResId(int photoStubResId)
    {
        this.photoStubResId = photoStubResId;
    }

    /**
     * Must be called before the first instantiateItem, since building photoUrl reads user.uid.
     */
    public void setUser(AbstractUser user)
    {
        this.user = user;
    }
}
