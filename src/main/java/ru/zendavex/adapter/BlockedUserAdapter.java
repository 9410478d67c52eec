/*
 * Backs a list of blocked users, showing each row's name with age, status and a circular avatar.
 * The list passed to the constructor is kept by reference, so addData and successful deletions
 * change the caller's list. Tapping a row's delete control runs moveToDir(login, "del") on a
 * background task. When that call succeeds, the user is removed from the list and the view is
 * refreshed. Tapping the row itself opens the user's profile, but only while the parent fragment
 * allows item clicks.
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

import com.activeandroid.sebbia.util.Log;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.BlockedUserFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

public class BlockedUserAdapter extends BaseAdapter implements IAddData<OtherUser> {
	private static final String TAG = "BlockedUserAdapter";
	private ArrayList<OtherUser> mUsers;
	private Context mContext;
	private final LayoutInflater mInflater;
	private BlockedUserFragment parentFragment;
	private int avatarSize;

	public ArrayList<OtherUser> getItems() {
		return mUsers;
	}

	public BlockedUserAdapter(Context context, ArrayList<OtherUser> users, Fragment fr) {
		mContext = context;
		mUsers = users;
		// fr must be a BlockedUserFragment or null, or this cast throws ClassCastException.
		parentFragment = (BlockedUserFragment) fr;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The avatar size is read once in pixels and passed as both width and height to
		// setCircleAvatar.
		avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public OtherUser getItem(int position) {
		// Returns null for any position at or past the end, and getView relies on this. A negative
		// position still reaches ArrayList.get and throws.
		if (getCount() == 0)
			return null;

		if (position < getCount())
			return mUsers.get(position);

		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when a blocked user is removed.
		return position;
	}

	/**
	 * The found child views are cached in the row's tag, so recycled rows skip findViewById.
	 */
	private class Holder {
		TextView name;
		TextView slogan;
		TextView status;
		ImageView img;
		View deleteBlockedUser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		final OtherUser user = getItem(position);

		// When there is no item, the recycled view is returned unchanged, or an empty LinearLayout
		// if there is none.
		if (user == null)
			return convertView == null ? new LinearLayout(mContext) : convertView;

		if (convertView == null) {
			convertView = (View) mInflater.inflate(R.layout.view_row_blocked_user, parent, false);

			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
			holder.slogan = (TextView) convertView.findViewById(R.id.view_row_views_tv_slogan);
			holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
			holder.deleteBlockedUser = convertView.findViewById(R.id.blocked_img_container);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Age is shown only for 18 and over. For example, age 25 gives "Name, 25" and age 0 gives
		// just "Name".
		holder.name.setText(user.getLtrName() + (user.age >= 18 ? ", " + user.age : ""));
		holder.slogan.setText(user.getStatus());
		ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null,
				true, 300, null, null);

		// Both listeners are set again on every bind, so a recycled row acts on its current user
		// and not an earlier one.
		holder.deleteBlockedUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Click...");
				// Each tap starts a new task that shows no dialog and cannot be cancelled.
				new LPAsyncTask<String, Void, String>(null) {
					LPResponse response = null;

					@Override
					protected void onPreExecute() {
						showDialog = false;
						setCancelable(false);
						super.onPreExecute();
					}

					@Override
					protected String doInBackground(String... params) {
						// params are the user's login and "del". The result is stored in a field
						// so onPostExecute can read it on the UI thread.
						response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
						if (!response.ok) {
							android.util.Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
						} else {
							Log.d(TAG, "user name deleted = " + user.getName());
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (response != null && response.ok) {
							// isDeleted is flipped before the user is removed, so the OtherUser
							// object keeps that flag if it is held elsewhere.
							user.isDeleted = !user.isDeleted;
							// The user leaves the shared list here on the UI thread, and the list
							// is then refreshed.
							mUsers.remove(user);
						}
						// The list is refreshed even when the request failed.
						notifyDataSetChanged();
					}
				}.execute(user.login, "del");
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the flag after opening stops repeated taps from stacking profile
				// fragments until the parent fragment allows clicks again.
				if (parentFragment != null && parentFragment.isAllowItemClick()) {
					OtherUserProfileFragment vuf = new OtherUserProfileFragment();
					vuf.setUser(user);
					UserHomeActivity.addFragment(vuf, "ru.zendavex.ui.ViewUserFragment", false);
					parentFragment.setAllowItemClick(false);
					LPApplication.sendFireBaseEvent("looks_show_toprofile",null);
				}
			}

		});
		if (convertView == null)
			convertView = new LinearLayout(mContext);

		return convertView;
	}

	@Override
	public int addData(Collection<? extends OtherUser> list) {
		mUsers.addAll(list);
		return list.size();
	}

}
