/*
 * Backs a list of users with one row per user, showing the name (with age only for adults), a
 * status line and a round avatar. Rows are recycled through a Holder kept in the view tag. A tap
 * opens that user's profile through UserHomeActivity, but only while the parent SympathyFragment
 * allows item clicks. The tap then switches that flag off, so repeated taps cannot open several
 * profiles until the fragment turns it back on. addData appends more users to the list passed to
 * the constructor.
 */
package ru.zendavex.adapter;

import android.content.Context;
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
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;

public class SympathyNewAdapter extends BaseAdapter implements IAddData<OtherUser> {
  private static final String TAG = "SympathyNewAdapter";
  private final LayoutInflater mInflater;
  private int avatarSize;
  private Context mContext;
  private ArrayList<OtherUser> mUsers;
  private SympathyFragment parentFragment;

  public SympathyNewAdapter(Context context, ArrayList<OtherUser> users, Fragment fragment) {
    mContext = context;
    mUsers = users;
    // The cast means the fragment passed in must be a SympathyFragment; any other type throws
    // ClassCastException here.
    parentFragment = (SympathyFragment) fragment;
    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Pixel size read once and used as both width and height of every avatar.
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
    // With 3 users, i = 3 gives null, as does any index on an empty list.
    return getCount() == 0 ? null : i < getCount() ? mUsers.get(i) : null;
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they change when items are inserted before a row.
    return position;
  }

  @Override
  public View getView(int pos, View v, final ViewGroup viewGroup) {

    final OtherUser user = getItem(pos);

    if (user != null) {
      boolean isLast = pos >= getCount() ? true : false;
      Holder holder = null;

      // A new row is inflated only when there is no view to recycle; the Holder in the tag saves
      // repeated findViewById calls.
      if (v == null) {
        v = mInflater.inflate(R.layout.view_row_views, viewGroup, false);
        holder = new Holder();
        holder.name = (TextView) v.findViewById(R.id.view_row_chat_users_list_tv_name);
        holder.slogan = (TextView) v.findViewById(R.id.view_row_views_tv_slogan);
        holder.img = (ImageView) v.findViewById(R.id.view_row_chat_users_list_iv_avatar);
        v.setTag(holder);
      } else holder = (Holder) v.getTag();

      // Age 25 gives "Name, 25"; under 18 only the name is shown.
      holder.name.setText(user.getLtrName() + (user.age >= 18 ? ", " + user.age : ""));
      holder.slogan.setText(user.getStatus());

      ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null, true, 300, null, null);

    }

    if (v != null) {

      // The listener is set again on every getView so a recycled row opens the user it now shows.
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (parentFragment!=null&&parentFragment.isAllowItemClick()) {

              OtherUserProfileFragment otherUserProfileFragment = new OtherUserProfileFragment();
              otherUserProfileFragment.setUser(user);
              UserHomeActivity.addFragment(otherUserProfileFragment, "ru.zendavex.ui.ViewUserFragment", false);
              // Blocks further taps until SympathyFragment re-enables item clicks.
              parentFragment.setAllowItemClick(false);
              LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
            }
        }
      });
    } else v = new LinearLayout(mContext);

    return v;
  }

  @Override
  public int addData(Collection<? extends OtherUser> collection) {
    // Appends to the same list object passed to the constructor. This method does not call
    // notifyDataSetChanged. It returns how many users were added.
    mUsers.addAll(collection);
    return collection.size();
  }

  private class Holder {
    ImageView img;
    TextView name, slogan;
  }
}
