/*
 * Shows a list of other users as grid cells. Each cell has a circular avatar, distance text, a
 * meeting-type icon, a premium ring and a video badge. Tapping a cell opens CurrentChatFragment
 * for that user, unless the user is the signed-in account or the parent fragment is blocking item
 * clicks. The parent fragment and RecyclerView are held weakly, so the adapter does not keep them
 * alive. Item ids are user uids with stable ids on. addData and clearData change the list without
 * notifying, so the caller must notify the RecyclerView itself.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.Target;
import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class MeetingListAdapter extends RecyclerView.Adapter<MeetingListAdapter.ViewHolder> implements IAddData<OtherUser> {
	/**
	 * The caller's list object itself, so addData and clearData change it in place.
	 */
	private ArrayList<OtherUser> userList;
	private final LayoutInflater mInflater;
	private WeakReference<BaseFragment> parentFragment;
	private WeakReference<RecyclerView> parentRecyclerView;
	/**
	 * Width and height of the avatar request. It is 0 until setCellWidth is called.
	 */
	private int cellWidth;
	private HashSet<String> alreadyLoaded = new HashSet<String>();
	private int columnNumber;
	private static int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);

  public MeetingListAdapter(ArrayList<OtherUser> userList, BaseFragment parentFragment, RecyclerView parentRecyclerView) {
		this.userList = userList;
		this.parentFragment = new WeakReference<BaseFragment>(parentFragment);
		this.parentRecyclerView = new WeakReference<RecyclerView>(parentRecyclerView);
		mInflater = (LayoutInflater) LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With stable ids on, each uid in the list must be unique, since getItemId returns it.
		this.setHasStableIds(true);
  }
	public void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView viewPhoto;
	    ImageView premiumCircle;
		TextView viewDistance;
	    ImageView viewMeetingIcon;
	    View mainContainer;
		Target<Drawable> glideTarget;

        public ViewHolder(View itemView) {
            super(itemView);
	        viewPhoto = (ImageView) itemView.findViewById(R.id.search_grid_section_row_photo);
            premiumCircle = (ImageView)itemView.findViewById(R.id.premium_circle);
	        viewDistance = (TextView) itemView.findViewById(R.id.search_grid_section_row_distance);
	        viewMeetingIcon = (ImageView) itemView.findViewById(R.id.search_grid_section_meeting_icon);
	        mainContainer = itemView.findViewById(R.id.main_container_meeting);
        }

        @Override
        public void onClick(View v) {}

    }

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.view_row_search_page_item_small_size, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final OtherUser otherUser = getItem(position);
		holder.viewDistance.setText(LPApplication.getInstance().getDistanceText(otherUser.distance));
		int imageId;
		if (otherUser.meetingType == 5) {
			imageId = LPApplication.getInstance().getResources().getIdentifier(
					"meeting_icon_5", "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
		} else {
			// The icon is found by name, for example type 3 gives "meeting_icon_3", in the package
			// named by a string resource. getIdentifier returns 0 when there is no such drawable.
			imageId = LPApplication.getInstance().getResources().getIdentifier(
					"meeting_icon_" + otherUser.meetingType, "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
		}
		holder.viewMeetingIcon.setImageResource(imageId);

		((View)holder.viewPhoto.getParent()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap needs a live parent fragment, clicks currently allowed, and a uid other
				// than the signed-in user's. It then disables item clicks, so repeated taps open
				// nothing until the fragment allows them again.
				if (parentFragment.get() != null && parentFragment.get().isAllowItemClick() && otherUser.uid != LPApplication.getInstance().getAccountService().mUser.uid ) {
					parentFragment.get().setAllowItemClick(false);
					LPApplication.sendFireBaseEvent("dates_profile_view", null);
					CurrentChatFragment currentChatFragment = new CurrentChatFragment();
					currentChatFragment.setOtherUser(otherUser);
					currentChatFragment.setFromMeetingList(true);
					UserHomeActivity.addFragment(currentChatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
					parentFragment.get().setAllowItemClick(false);
				}
			}
		});

		// The avatar is requested as a cellWidth by cellWidth square.
		ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, holder.viewPhoto, true, cellWidth, cellWidth, null, false, 300, otherUser.avatarURL, null);

		// Visibility is set in both branches because holders are recycled and may carry the ring
		// from a previous user.
		if (otherUser.isStar) {
			holder.premiumCircle.setVisibility(View.VISIBLE);
		} else {
			holder.premiumCircle.setVisibility(View.GONE);
		}

        // Form 2 shows the video badge. Otherwise the foreground is cleared so a recycled holder
        // loses it.
        if (otherUser.form == 2) {
            holder.viewPhoto.setForeground(holder.viewPhoto.getResources().getDrawable(R.drawable.video_meeting_badge));
        } else {
            holder.viewPhoto.setForeground(null);
        }
	}

  @Override
  public int getItemViewType(int position) {
    // Every item shares one view type equal to the column count. After setColumnNumber, holders
    // created under the old type are not reused for the new one.
    return columnNumber;
  }

  @Override
  public int getItemCount() {
    return userList != null ? userList.size() : 0;
  }

  public OtherUser getItem(int position) {
    // Returns null for out-of-range positions, and onBindViewHolder dereferences the result.
    return userList != null && position < userList.size() ? userList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    // Unlike getItem, this indexes the list directly with no null or range check.
    return userList.get(position).uid;
  }

  @Override
  public int addData(Collection<? extends OtherUser> data) {
		// Returns the batch size, for example 20 for 20 users. No notify call is made here.
		userList.addAll(data);
    return data.size();
  }

	public void clearData() {
		// Empties the shared list without notifying the RecyclerView.
		userList.clear();
	}

}
