/*
 * Backs the list of users who viewed the profile, one row each with the name (age shown only from
 * 18), the status and a round avatar, reusing rows through a Holder in the view tag. Tapping a row
 * opens that user's profile in mode 7 through UserHomeActivity. The tap is accepted only while the
 * parent ViewsFragment allows item clicks, and the flag is switched off after opening so further
 * taps are ignored until the fragment restores it. addData appends fetched users to the shared
 * list and logs the new total.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsFragment;

public class ViewsNewAdapter extends BaseAdapter implements IAddData<OtherUser> {

    private final LayoutInflater mInflater;
    private int avatarSize;
    private Context mContext;
    private ArrayList<OtherUser> mUsers;
    private ViewsFragment parentFragment;

    private final static String TAG = "ViewsNewAdapter";

    public ViewsNewAdapter(Context context, ArrayList<OtherUser> users, Fragment fragment) {
        mContext = context;
        mUsers = users;
        // The fragment passed in must be a ViewsFragment, or the cast throws ClassCastException.
        parentFragment = (ViewsFragment) fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Avatar size in pixels, used for both dimensions.
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int i) {
        // Indices at or beyond the count give null; for example, index 5 of 5 users is null.
        return getCount() == 0 ? null : i < getCount() ? mUsers.get(i) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable when the list changes order.
        return position;
    }

    @Override
    public View getView(int pos, View v, final ViewGroup viewGroup) {

        final OtherUser user = getItem(pos);

        if (user != null) {
            boolean isLast = pos >= getCount() ? true : false;
            Holder holder = null;

            // Inflates only when nothing can be recycled; otherwise the cached Holder is reused.
            if (v == null) {
                v = mInflater.inflate(R.layout.view_row_views, viewGroup, false);
                holder = new Holder();
                holder.name = (TextView) v.findViewById(R.id.view_row_chat_users_list_tv_name);
                holder.slogan = (TextView) v.findViewById(R.id.view_row_views_tv_slogan);
                holder.img = (ImageView) v.findViewById(R.id.view_row_chat_users_list_iv_avatar);
                v.setTag(holder);
            } else holder = (Holder) v.getTag();

            // Adds ", age" only for users aged 18 or more, e.g. "Name, 30".
            holder.name.setText(user.getLtrName() + (user.age >= 18 ? ", " + user.age : ""));
            holder.slogan.setText(user.getStatus());

            ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);

            // Replaced on every bind so a recycled row always opens the user it currently
            // displays.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment != null && parentFragment.isAllowItemClick()) {

                        OtherUserProfileFragment otherUserProfileFragment = new OtherUserProfileFragment();
                        otherUserProfileFragment.setUser(user);
                        otherUserProfileFragment.setMode(7);
                        UserHomeActivity.addFragment(otherUserProfileFragment, "ru.zendavex.ui.ViewUserFragment", false);
                        // Keeps a second tap from opening another profile until ViewsFragment
                        // re-enables clicks.
                        parentFragment.setAllowItemClick(false);
                        LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                    }
                }
            });
        } else if (v == null) v = new LinearLayout(mContext);

        return v;
    }

    @Override
    public int addData(Collection<? extends OtherUser> collection) {
        // Adds to the list shared with the constructor's caller and returns the number of users
        // added.
        mUsers.addAll(collection);
        Log.d("TEST", "ViewsNewAdapter item count - " + mUsers.size());
        return collection.size();
    }

    private class Holder {
        ImageView img;
        TextView name, slogan, status;
    }
}
