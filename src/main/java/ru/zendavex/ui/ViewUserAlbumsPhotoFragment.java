package ru.zendavex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.chance.dating.R;

import ru.zendavex.adapter.PhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.view.LPViewPager;

/**
 * Full-screen viewer of a set of photos: the images of a private or geo chat, collected by the chat
 * adapters into one album. setUser, setUserAlbum and setCurrentPosInAlbum are called before the
 * screen is pushed; a tap on a photo hides or shows the panels.
 */
public class ViewUserAlbumsPhotoFragment extends BaseFragment {

    private OtherUser user;
    private Album album;
    /** Index of the photo shown first; -1 (no match) shows the first one. */
    private int currentPosInAlbum = 0;

    private TextView counter;

    public void setUser(OtherUser user) {
        this.user = user;
    }

    public void setUserAlbum(Album album) {
        this.album = album;
    }

    public void setCurrentPosInAlbum(int currentPosInAlbum) {
        this.currentPosInAlbum = currentPosInAlbum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = inflater.inflate(R.layout.fragment_view_user_albums_photo, null);
        UserHomeActivity.currentInflatedRoot = root;

        if (album == null) {
            album = new Album(false);
        }

        counter = (TextView) root.findViewById(R.id.view_user_albums_photo_counter);
        TextView name = (TextView) root.findViewById(R.id.view_user_albums_photo_name);
        if (user != null && user.getName() != null) {
            name.setText(user.getName());
        } else {
            name.setVisibility(View.GONE);
        }

        root.findViewById(R.id.view_user_albums_photo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        LPViewPager pager = (LPViewPager) root.findViewById(R.id.view_user_albums_photo_pager);
        PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(getActivity(), root, this, pager, R.drawable.stub_default_big_photo);
        adapter.setPhotoStubResId(R.drawable.stub_default_big_photo);
        // This screen keeps the album order, so the pager opens at the tapped photo.
        adapter.setPhotos(album, currentPosInAlbum);
        pager.setAdapter(adapter);

        int position = currentPosInAlbum >= 0 && currentPosInAlbum < adapter.getCount() ? currentPosInAlbum : 0;
        pager.setCurrentItem(position, false);
        showCounter(position, adapter.getCount());

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                currentPosInAlbum = page;
                showCounter(page, album.photos.size());
            }
        });

        return root;
    }

    private void showCounter(int position, int count) {
        counter.setText(count > 0 ? (position + 1) + " / " + count : "");
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public String getActionBarTitle() {
        return getActivity() != null ? "" : null;
    }

    /**
     * The photo takes the whole screen: no action bar, no bottom menu, no frame padding.
     */
    private void setupActionBar() {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            return;
        }
        activity.frame.setPadding(0, 0, 0, 0);
        activity.toolbarChance.setVisibility(View.GONE);
        if (activity.bottomMenuView != null) {
            activity.bottomMenuView.setVisibility(View.GONE);
        }
        activity.getSupportActionBar().hide();
        LPApplication.hideSoftKeyboard(activity, 0);
        activity.supportInvalidateOptionsMenu();
    }
}
