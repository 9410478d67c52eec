/*
 * Shows geo chats as list rows with a cover image or colour, title, distance, last-message time,
 * participant and unread counts, and owner or moderator icons. Row views are looked up in a
 * per-position list of weak references, and the constructor, getView and addData all pad that list
 * with null slots to match the chat list. A fresh row is inflated whenever a slot is empty or its
 * view has been collected. Row taps ask the parent GeoChatFragment to open the chat, and the edit
 * icon on the user's own chats opens GeoChatCreateFragment. Both actions are gated by the
 * fragment's allow-click flag.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chance.dating.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class GeoChatListAdapter extends BaseAdapter implements IAddData<GeoChat> {

	private static final String TAG = "GeoChatListAdapter";
    private GeoChatFragment parentFragment;

	private Context mContext;
	private final LayoutInflater mInflater;
	private ArrayList<GeoChat> geoChatList;
	/**
	 * Holds one weak slot per position, so its indexes line up with geoChatList; a weak reference
	 * lets a row be collected once nothing else holds it.
	 */
	private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
	private int mode = 0;
	
	private class Holder {
		TextView title;
		TextView lastMessageTime;
		TextView distance;
		ImageView photoBackground;
		ImageView statusIcon;
		TextView totalMessagesCount;
        TextView totalParticipantCount;
		View totalCountContainer;
		View totalParticipantCountContainer;
		ImageView distanceIcon;
		ImageView adminStatus;
        ImageView editChat;
		BadgeView badge;
	}
	
	public GeoChatListAdapter(Context context, final ArrayList<GeoChat> list, GeoChatFragment parentFragment) {

		this.mContext = context;
		this.geoChatList = list;
		this.parentFragment = parentFragment;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < geoChatList.size(); i++) {
			views.add(null);
		}
	}
	
	public ArrayList<GeoChat> getItems() {
		return geoChatList;		
	}
	
	@Override	
	public int getCount() {	
		return geoChatList.size();
	}


	/**
	 * Returns null for an empty list or a position at or past the end, as the feed adapter does.
	 */
	@Override	
	public GeoChat getItem(int position) {	
		if (getCount() == 0) return null;
		return (position < getCount()) ? geoChatList.get(position) : null;	
	}
	
	
	@Override	
	public long getItemId(int position) {	
		return position;
	}

	
	@Override	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GeoChat geoChat = getItem(position);

		// Clamps the cache index to the last slot. For example, with 5 chats, position 7 reads
		// slot 4.
		int pos = (position >= getCount()) ? getCount() - 1 : position;

		// Keep one cache slot per item
		while (views.size() < geoChatList.size()) {
			views.add(null);		
		}

		// Try to get the cached view
		WeakReference<View> value = views.get(pos);

		View v;
		Holder holder;
		// An empty slot and a collected view both lead to inflating a new row; otherwise the
		// earlier row and its holder are rebound below.
		if (value == null || value.get() == null) {
			v = mInflater.inflate(R.layout.view_row_geo_chat_list_item, parent, false);
			holder = new Holder();
			holder.title = (TextView) v.findViewById(R.id.geo_chat_title);
			holder.lastMessageTime = (TextView) v.findViewById(R.id.geo_chat_last_message_time);
			holder.distance = (TextView) v.findViewById(R.id.geo_chat_distance);
			holder.totalMessagesCount = (TextView) v.findViewById(R.id.geo_chat_total_messages_count);
			holder.totalParticipantCount = (TextView) v.findViewById(R.id.geo_chat_participants_count);
			holder.badge= (BadgeView) v.findViewById(R.id.geo_chat_new_messages_count);
			holder.photoBackground = (ImageView) v.findViewById(R.id.photo_background);
			holder.statusIcon = (ImageView) v.findViewById(R.id.geo_chat_status);
			holder.totalCountContainer = v.findViewById(R.id.total_messages_count_container);
			holder.totalParticipantCountContainer = v.findViewById(R.id.participants_count_container);
			holder.distanceIcon = (ImageView) v.findViewById(R.id.geo_chat_distance_icon);
			holder.adminStatus = (ImageView) v.findViewById(R.id.adminStatusIcon);
            holder.editChat = (ImageView) v.findViewById(R.id.geo_chat_edit_button);

			v.setTag(holder);
		} else {
			v = value.get();
			holder = (Holder) v.getTag();
		}
		
		// The chat's own coverUrl takes priority over the shared cover looked up by coverId. With
		// neither, the image is made invisible rather than gone, so it keeps its space, and the
		// chat colour set below shows in its place.
		Cover geoChatCover = LPApplication.coverMap.get(geoChat.coverId);
		if (geoChat.coverUrl != null) {
			ImageLoaderHelper.getInstance().loadAndDisplayImage(geoChat.coverUrl, holder.photoBackground, 0,
					true, 300, null, null, 5);
			holder.photoBackground.setVisibility(View.VISIBLE);
		} else if (geoChatCover != null) {
			ImageLoaderHelper.getInstance().loadAndDisplayImage(geoChatCover.getCoverImageURL(), holder.photoBackground, 0,
					true, 300, null, null, 5);
			holder.photoBackground.setVisibility(View.VISIBLE);
		} else {
			holder.photoBackground.setVisibility(View.INVISIBLE);
		}

		holder.editChat.setVisibility(geoChat.isOwn? View.VISIBLE : View.GONE);
		// The listener is set on every bind, but the button can only be seen on the user's own
		// chats.
		holder.editChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentFragment.isAllowItemClick()) {
					GeoChatCreateFragment fragment = new GeoChatCreateFragment();
					// Edit mode
					fragment.setMode(2);
					fragment.setEditGeochat(geoChat);
					UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatCreateFragment", false);
					parentFragment.setAllowItemClick(false);
				}
			}
		});
		holder.statusIcon.setVisibility(View.GONE);

		int chatColor = geoChat.getChatColor();
		holder.photoBackground.setBackgroundColor(chatColor);

		// Owners get geo_chat_0, moderators who are not owners get geo_chat_21, and everyone else
		// gets no admin icon.
		if (geoChat.isOwn || geoChat.canModerate) {
			holder.adminStatus.setVisibility(View.VISIBLE);
			holder.adminStatus.setImageResource(geoChat.isOwn ? R.drawable.geo_chat_0 : R.drawable.geo_chat_21);
		} else {
			holder.adminStatus.setVisibility(View.GONE);
		}

		holder.title.setText(geoChat.title);


		// Total participant count
		if (geoChat.participants > 0) {
			holder.totalParticipantCountContainer.setVisibility(View.VISIBLE);
			holder.totalParticipantCount.setText(String.valueOf(geoChat.participants));
		} else {
			holder.totalParticipantCountContainer.setVisibility(View.GONE);
		}

		holder.distance.setText(LPApplication.getInstance().getDistanceText(geoChat.distance));
		holder.lastMessageTime.setText(LPApplication.getInstance().getRelativeTime(geoChat.lastdate));

        // A zero or negative unread count hides the badge entirely instead of showing 0.
        if (geoChat.unread > 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setBadgeBackgroundColor(Color.BLACK);
            holder.badge.setText(String.valueOf(geoChat.unread));
            holder.badge.show();
        } else {
            holder.badge.setVisibility(View.GONE);
        }

		// The handler reads the item again by position at tap time, so it opens whichever chat is
		// at that index then. It also clears the allow-click flag, so later taps wait until the
		// fragment sets it again.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                if (parentFragment != null && parentFragment.isAllowItemClick()) {
                    parentFragment.openChat(getItem(position));
                    parentFragment.setAllowItemClick(false);
                }
			}
		});

		return v;
	}

	/**
	 * Appends the chats plus one null cache slot for each, keeping views aligned with the list; no
	 * change notification is sent here.
	 */
	@Override
	public int addData(Collection<? extends GeoChat> data) {
		
		geoChatList.addAll(data);

		for (int i = 0; i < data.size(); i++) {
			views.add(null);
		}

		return data.size();
	}
	
	public void setMode (final int mode) {
		this.mode = mode;
	}
}
