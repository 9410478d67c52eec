package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.view.FlingListItemView;
import ru.zendavex.view.FlingTouchInterceptView;

/**
 * Chat partner rows with swipe-to-delete. activeDeleteModePosition is the row whose delete button
 * is open, or -1 for none.
 */
public class ChatUsersListAdapter extends BaseAdapter implements IAddData<OtherUser>, FlingListItemView.OnDeleteButtonTouch {
    private static final String TAG = "ChatUsersListAdapter";
    private ArrayList<OtherUser> mUsers;
    private Context mContext;
    private final LayoutInflater mInflater;
    private MessagesFragment parentFragment;
    public int activeDeleteModePosition = -1;
    private int avatarSize;
    private WeakReference<FlingTouchInterceptView> touchInterceptorView;
    /**
     * Padded with nulls to stay at least as long as mUsers. Its entries stay null here.
     */
    public ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

    public ArrayList<OtherUser> getItems() {
        return mUsers;
    }

    public ChatUsersListAdapter(Context context, ArrayList<OtherUser> users, Fragment fr, FlingTouchInterceptView interceptorView) {
        mContext = context;
        mUsers = users;
        // fr must be a MessagesFragment or null, otherwise the cast throws.
        parentFragment = (MessagesFragment) fr;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < mUsers.size(); i++) {
            views.add(null);
        }

        touchInterceptorView = new WeakReference<FlingTouchInterceptView>(interceptorView);
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public OtherUser getItem(int position) {
        if (getCount() == 0)
            return null;

        if (position < getCount())
            return mUsers.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class Holder {
        ImageView img;
        ImageView online;
        TextView name;
        TextView message;
        TextView userDeletedMark;
        BadgeView badge;
        TextView messageTime;
        FlingListItemView flingView;
        View flingeContainer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        final OtherUser user = getItem(position);

        if (user == null)
            return convertView == null ? new LinearLayout(mContext) : convertView;

        // Pads views for users added to the shared list since the last call.
        if (views.size() < mUsers.size()) {
            for (int i = views.size(); i < mUsers.size(); i++) {
                views.add(null);
            }
        }

        // A fresh row is inflated on every call and convertView is ignored. Each row therefore
        // gets its own FlingListItemView and interceptor registration, and the holder tag is never
        // read back.
        convertView = (View) mInflater.inflate(R.layout.view_row_chat_users_list, parent, false);

        holder = new Holder();
        holder.name = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_name);
        holder.message = (TextView) convertView.findViewById(R.id.view_row_chat_users_list_tv_message);
        holder.online = (ImageView) convertView.findViewById(R.id.online);
        holder.img = (ImageView) convertView.findViewById(R.id.view_row_chat_users_list_iv_avatar);
        holder.userDeletedMark = (TextView) convertView.findViewById(R.id.user_is_deleted);
        holder.badge = (BadgeView) convertView.findViewById(R.id.msg_indicator);
        holder.messageTime = (TextView) convertView.findViewById(R.id.messageTime);
        holder.flingView = (FlingListItemView) convertView.findViewById(R.id.fling_msg_list_element_root);
        holder.flingeContainer = convertView.findViewById(R.id.flinge_container);

        convertView.setTag(holder);

        // The interceptor is held weakly so the adapter does not keep it alive. When it is gone,
        // touch interception is skipped.
        if (touchInterceptorView.get() != null) {
            touchInterceptorView.get().addTouchListener((ViewGroup) convertView);
        }

        holder.flingView.addOnDeleteButtonTouchListener(position, this);

        // Only the row at activeDeleteModePosition is rebuilt in the flinged delete state, which
        // also marks the interceptor as in delete mode. All other rows are reset closed.
        if (activeDeleteModePosition != position) {
            holder.flingView.resetViewState(holder.flingeContainer, false, true, false);
        } else {
            if (touchInterceptorView.get() != null) {
                touchInterceptorView.get().deleteModeIsActive = true;
            }
            holder.flingView.deleteModeIsActive = true;
            holder.flingView.isFlinged = true;
            holder.flingView.resetViewState(holder.flingeContainer, false, false, false);
        }

        user.getLocationName(LPApplication.getInstance());

        try {
            // Age is hidden for anonymous users and under 18.
            holder.name.setText(user.getLtrName() +
                    ((user.isAnonymousUser || user.age < 18) ? "" : ", " + user.age));

            // Unread count badge, e.g. newmessage 3 shows "3" on a tinted row background.
            if (user.newmessage > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setBadgeBackgroundColor(LPApplication.getInstance().getUserTypeColor());
                holder.badge.setText(String.valueOf(user.newmessage));
                holder.badge.show();
                holder.flingeContainer.setBackgroundColor(Color.parseColor("#FFFAFAFA"));
            } else {
                holder.badge.setVisibility(View.INVISIBLE);
                RelativeLayout backgroundL = (RelativeLayout) convertView.findViewById(R.id.fling_msg_list_element_root);
                holder.flingeContainer.setBackgroundColor(Color.WHITE);
            }

            holder.online.setImageResource(user.getUserOnlineStatusResId(true));
            holder.online.setBackgroundResource(user.online ? R.drawable.round_online_icon_background : R.drawable.round_offline_icon_background);

            String lastMessage = user.lastMessage;

            // Fallback when no last message came with the user. The stored user is found by uid,
            // then its newest message. Call messages read incoming for type 0 and outgoing
            // otherwise. Hello types 0–3 map to their strings, and any other value keeps the
            // classy text.
            if (lastMessage == null || lastMessage.isEmpty()) {
                OtherUser dbUser = new Select().from(OtherUser.class).where("uid = ?", user.uid).executeSingle();
                if (dbUser != null) {
                    ChatMessage msg = new Select().from(ChatMessage.class).where("otherUser = ?", dbUser.getId())
                            .limit(1).orderBy("timestamp DESC").executeSingle();
                    if (msg != null) {
                        msg.initORM();
                        if (msg.isCallMessage()) {
                            lastMessage = mContext.getString(msg.type == 0
                                    ? R.string.str_videocall_incoming_call
                                    : R.string.str_videocall_outcomming_call);
                        } else if (msg.isMeetMessage()) {
                            // meet messages leave the last message text unchanged
                        } else if (msg.isHelloMessage()) {
                            int id = R.string.str_hello_message_classy;
                            switch (msg.getHelloAttach().getMsgType()) {
                                case 0:
                                    id = R.string.str_hello_message_classy;
                                    break;
                                case 1:
                                    id = R.string.str_hello_message_fancy;
                                    break;
                                case 2:
                                    id = R.string.str_hello_message_whats_up;
                                    break;
                                case 3:
                                    id = R.string.str_hello_message_cute;
                                    break;
                            }
                            lastMessage = mContext.getString(id);
                        } else {
                            lastMessage = msg.message;
                        }
                    }
                }

            }

            // Runs after the fallback. Whenever the user has a database id and a stored message,
            // it replaces lastMessage with the raw text, including any call or hello label chosen
            // above.
            if (user.getId() != null) {
                ChatMessage msg = new Select().from(ChatMessage.class).where("otherUser = ?", user.getId())
                        .limit(1).orderBy("timestamp DESC").executeSingle();
                if (msg != null) {
                    lastMessage = msg.message;
                }
            }

            // fromHtml strips markup so the preview shows plain text only.
            holder.message.setText(Html.fromHtml(lastMessage).toString());

            if (user.isDeleted()) {
                holder.userDeletedMark.setVisibility(View.VISIBLE);
                // Clears the avatar URL on the shared user object itself before the deleted-user
                // avatar is loaded.
                user.avatarURL = "";
                ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null,
                        true, 300, null, null);
            } else {
                holder.userDeletedMark.setVisibility(View.GONE);
                if (user.avatarURL.isEmpty()) {
                    // With no avatar URL, a drawable named "random_stub_" plus the uid-based
                    // number is looked up by name, e.g. 4 gives random_stub_4.
                    holder.img.setImageResource(LPApplication.getInstance().getResources().getIdentifier("random_stub_" + LPApplication.getInstance().getStubIconResourceId(user.uid),
                            "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
                } else {
                    ImageLoaderHelper.getInstance().setCircleAvatar(user, holder.img, true, avatarSize, avatarSize, null,
                            true, 300, null, null);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        holder.flingeContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clicks are disabled after opening a chat, so a double tap opens only one.
                if (parentFragment != null && parentFragment.isAllowItemClick()) {
                    parentFragment.openChat(user);
                    parentFragment.setAllowItemClick(false);
                }
            }

        });

        if (convertView == null)
            convertView = new LinearLayout(mContext);

        return convertView;
    }

    @Override
    public void onDeleteButtonTouch(int position) {

        // A delete marks every row registered with the interceptor for removal and then hands the
        // user to the fragment. The map is locked because other code uses markToRemove under the
        // same lock.
        views.clear();
        if (touchInterceptorView.get() != null) {
            synchronized (touchInterceptorView.get().markToRemove) {
                touchInterceptorView.get().markToRemove.clear();

                for (ViewGroup group : touchInterceptorView.get().getListenersList().keySet())
                    touchInterceptorView.get().markToRemove.put(group, group);
            }
        }

        if (parentFragment != null && getItem(position) != null) {
            parentFragment.removeUser(getItem(position));
        }
    }

    /**
     * Removes only the first user with this login; no match leaves the list unchanged. Every
     * entry's login must be non-null.
     */
    public void removeItem(String userLogin) {
        int position = -1;

        for (int i = 0; i < mUsers.size(); i++) {
            if (mUsers.get(i).login.equals(userLogin)) {
                position = i;
                break;
            }
        }

        if (position >= 0)
            mUsers.remove(position);
    }

    @Override
    public int addData(Collection<? extends OtherUser> list) {
        if (mUsers.size() != 0) {
            mUsers.clear();
        }
        mUsers.addAll(list);

        for (int i = 0; i < list.size(); i++) {
            views.add(null);
        }

        return list.size();

    }

}
