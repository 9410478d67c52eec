/*
 * Feeds a ViewPager with one FeedPageFragment per entry, using two parallel lists that hold an
 * integer and an OtherUser at the same index. addItem appends to both without notifying, and
 * removeItem removes from both and then notifies. Every notification also calls back the parent
 * FriendFeedFragment, held weakly, so it can refresh its page controller.
 */
package ru.zendavex.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.FeedPageFragment;
import ru.zendavex.ui.FriendFeedFragment;

public class FeedPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "FeedPagerAdapter";
    private Context context;
    private ArrayList<OtherUser> loadedUserList = new ArrayList<>();

    private ArrayList<Integer> itemsList = new ArrayList<>();

    private WeakReference<FriendFeedFragment> parentFragment = new WeakReference<>(null);

    public FeedPagerAdapter(FragmentManager fragmentManager, Context context, FriendFeedFragment parent) {
        super(fragmentManager);
        this.context = context;
        this.parentFragment = new WeakReference<>(parent);
    }

    public void addItem (int pos, OtherUser user) {
        itemsList.add(pos);
        loadedUserList.add(user);
    }

    public void removeItem (int pos) {
        // remove(int) removes by index, not by Integer value, so both lists drop the same slot and
        // stay aligned.
        itemsList.remove(pos);
        loadedUserList.remove(pos);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged () {
        super.notifyDataSetChanged();

        if (parentFragment.get() != null) {
            parentFragment.get().setUiPageViewController();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager discard and rebuild every page on each
        // notifyDataSetChanged, so removals show at once.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a new fragment on each call, filled from the same index in both lists.
        Integer pos = itemsList.get(position);
        OtherUser user = loadedUserList.get(position);

        FeedPageFragment fragment = new FeedPageFragment();
        fragment.setDetail(pos, user);

        return fragment;
    }

    @Override
    public int getCount() {
        return itemsList != null ? itemsList.size() : 0;
    }

    public void setParentFragment(WeakReference<FriendFeedFragment> parent) {
        parentFragment = parent;
    }
}
