/*
 * Builds list rows for a feed of friend events, picking each row's message text, icon, avatar and
 * tap behaviour from the event's numeric type. The caller's list is held directly, so getItems,
 * addData and clearData all act on that same list. Each getView call inflates a fresh row and
 * wires listeners that capture that row's event. Profile taps open OtherUserProfileFragment
 * through UserHomeActivity. The confirm and reject buttons send a meeting response on a background
 * task and, on success, add the meeting id to a set in default shared preferences. Every click
 * handler first checks the parent fragment's allow-click flag, and the profile-opening handlers
 * also clear it, so later taps do nothing until the flag is set again.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.ui.FriendFeedFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class FriendFeedNewAdapter extends BaseAdapter implements IAddData<FriendFeed> {

    private static final String TAG = "FriendFeedNewAdapter";
    /**
     * Default shared preferences where saveMeetingId keeps the set of meeting ids the user has
     * answered, under a key built from the last logged-in login.
     */
    public SharedPreferences preferences;
    private Context mContext;
    /**
     * The list passed to the constructor, kept as the same object rather than a copy, so adding or
     * clearing here changes the caller's list too.
     */
    private ArrayList<FriendFeed> mFeed;
    private final LayoutInflater mInflater;
    private FriendFeedFragment parentFragment;
    /**
     * Pixel size read once from a dimension resource and used as both width and height of the
     * round avatar.
     */
    private int avatarSize;
    private Set<String> restoredMeetingIdSet;

    public FriendFeedNewAdapter(Context context, ArrayList<FriendFeed> feeds, FriendFeedFragment parentFragment) {
        this.mContext = context;
        this.mFeed = feeds;
        this.parentFragment = parentFragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Returns the live backing list, so changes made through it appear the next time the list
     * redraws.
     */
    public ArrayList<FriendFeed> getItems() {
        return mFeed;
    }

    @Override
    public int getCount() {
        return mFeed.size();
    }

    /**
     * Returns null both for an empty list and for a position at or past the end, and getView
     * treats that as a row with no event; a negative position goes on to ArrayList.get and throws.
     */
    @Override
    public FriendFeed getItem(final int position) {
        if (getCount() == 0)
            return null;
        return position < getCount() ? mFeed.get(position) : null;
    }

    /**
     * Ids are plain positions, so an item's id shifts when items are inserted or removed ahead of
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With no event for the position, convertView is returned unchanged, and if that is also null
     * an empty LinearLayout is returned so the list never receives null. Otherwise a new row is
     * always inflated, ignoring convertView, so each row's holder and listeners belong to exactly
     * this event.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final View view;
        final FriendFeed feed = getItem(position);

        if (feed == null) {

            view = convertView;

        } else {

            view = mInflater.inflate(R.layout.view_row_action_event, parent, false);

            final Holder holder = new Holder();
            holder.feedMessage = (TextView) view.findViewById(R.id.view_row_users_feed_message);
            holder.timestamp = (TextView) view.findViewById(R.id.view_row_feed_timestamp);
            holder.buttonContainer = view.findViewById(R.id.feed_button_container);
            holder.userAvatar = (ImageView) view.findViewById(R.id.users_list_avatar_image);
            holder.btnConfirm = (ImageButton) view.findViewById(R.id.button_confirm);
            holder.btnReject = (ImageButton) view.findViewById(R.id.button_reject);
            holder.meetingIcon = (ImageView) view.findViewById(R.id.meeting_icon);

            // The button listeners below also close over this holder, so they update this same row
            // when the server reply arrives.
            view.setTag(holder);

            final int type = feed.type;

            // When the UI language is anything other than Arabic, the row is forced to
            // left-to-right; Arabic rows keep the direction they inherit.
            if (!"ar".equals(LPApplication.getInstance().getResources().getConfiguration().locale.getLanguage())) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            // The timestamp is set before the switch, so it appears for every type, including
            // types that fall through to default.
            holder.timestamp.setText(LPApplication.getInstance().getRelativeTime(feed.time));
            // Each listed type sets its message and hides the button container, so only a type
            // that reaches default keeps the layout's own message, icon and button visibility.
            // Most cases format a string with the other user's name and pass that name again to
            // getFeedSpannedText.
            switch (type) {
                //Смена ситуационной строки
                case 1:
                    holder.feedMessage.setText(R.string.str_feed_changing_status_line);
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;

                //Загрузил фотку в портфолио
                case 3:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_photo_upload_portfolio, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                //Другие текстовые сообщения
                case 9:
                    holder.feedMessage.setText(R.string.str_feed_other_text_messages);
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                //Загрузил несколько фоток в альбом
                case 4:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_upload_photos_album, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                //Смена профиля
                case 12:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_change_profile, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                //Просмотрел профиль или реальный Я
                case 14:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_reviewed_profile, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                // Mutual sympathy here and one-sided sympathy below both show the like icon next
                // to the text.
                case 16:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_mutual_sympathy, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_like);
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                // This case formats with getLtrName, while the others use getName.
                case 15://Не взаимная симпатия
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_sympathy, feed.otherUser.getLtrName()),
                            feed.otherUser.getLtrName()));
                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_like);
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                // isMeetingOwner picks which of the two agreement strings is shown; both take the
                // other user's name.
                case 19:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(feed.isMeetingOwner ? R.string.str_feed_agreement_to_meeting :
                                            R.string.str_feed_agreement_to_my_meeting, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);

                    setFeedMeetingIcon(holder, feed);
                    break;
                case 18:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_request_for_meeting, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);

                    setFeedMeetingIcon(holder, feed);
                    break;
                //инфо-сообщение
                case 13:
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_message_from_user, feed.otherUser.getName()),
                            feed.otherUser.getName()));

                    holder.meetingIcon.setVisibility(View.VISIBLE);
                    holder.meetingIcon.setImageResource(R.drawable.img_message);

                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                // The text carries no name, and the avatar set after the switch is the current
                // user's rather than the other user's.
                case 17:
                    holder.feedMessage.setText(R.string.str_feed_creating_new_meeting);
                    holder.buttonContainer.setVisibility(View.GONE);

                    setFeedMeetingIcon(holder, feed);
                    break;
                case 20://Вам понравился профиль пользователя
                    holder.feedMessage.setText(LPApplication.getInstance().getFeedSpannedText(
                            LPApplication.getInstance().getString(R.string.str_feed_you_set_like, feed.otherUser.getName()),
                            feed.otherUser.getName()));
                    holder.buttonContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // Own meeting shows the current user's avatar
            if (type == 17)
                ImageLoaderHelper.getInstance().setCircleAvatar(LPApplication.getInstance().getAccountService().getUser(),
                        holder.userAvatar, true, avatarSize, avatarSize, null, true, 300, null, null);
            else
                ImageLoaderHelper.getInstance().setCircleAvatar(feed.otherUser, holder.userAvatar, true,
                        avatarSize, avatarSize, null, true, 300, null, null);

            // Profile views, both kinds of sympathy, meeting requests and meeting agreements open
            // the other user's profile in mode 7 and pass the feed type along. Clearing the
            // allow-click flag after the fragment is added makes further taps on any row do
            // nothing until the fragment sets the flag again.
            if (type == 14 ||
                    type == 15 ||
                    type == 16 ||
                    type == 19 ||
                    type == 18) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null && parentFragment.isAllowItemClick()) {
                            OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                            fragment.setUser(feed.otherUser);
                            fragment.setMode(7);
                            fragment.setFeedType(type);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ViewUserFragment", false);
                            parentFragment.setAllowItemClick(false);
                            LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                        }
                    }
                });
            }

            // Liked-profile rows open the same fragment in mode 2 without a feed type and send the
            // same analytics event.
            if (type == 20) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentFragment != null && parentFragment.isAllowItemClick()) {
                            OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                            fragment.setUser(feed.otherUser);
                            fragment.setMode(2);
                            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ViewUserFragment", false);
                            parentFragment.setAllowItemClick(false);
                            LPApplication.sendFireBaseEvent("looks_show_toprofile", null);
                        }
                    }
                });
            }

            // Confirm sends status 1 for the other user's login, and reject below sends 2. These
            // handlers check the allow-click flag but leave it set.
            holder.btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment.isAllowItemClick()) {
                        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(Void... params) {
                                LPResponse r;
                                Log.d(TAG, "feed.meetingId = " + feed.meetingId);
                                // The request is identified by the other user's login;
                                // feed.meetingId is only logged here and saved on success.
                                r = LPApplication.getInstance().getAccountService().meetingRespondentStatus(String.valueOf(1), feed.otherUser.login);
                                return r;
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);
                                // Both outcomes hide the buttons, so this row cannot send the
                                // response a second time. Only success replaces the message, with
                                // a plain formatted string instead of the spanned text, shows it
                                // as a toast and records the meeting id.
                                if (response.ok) {
                                    holder.buttonContainer.setVisibility(View.GONE);
                                    holder.feedMessage.setText(LPApplication.getInstance().getString(R.string.str_feed_agreement_to_meeting,
                                            feed.otherUser.getName()));
                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.str_feed_agreement_to_meeting,
                                            feed.otherUser.getName()), Toast.LENGTH_LONG);

                                    saveMeetingId(feed.meetingId);
                                } else {
                                    LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                    Log.d(TAG, "response.strErr.toString() = " + response.strErr.toString());

                                    holder.buttonContainer.setVisibility(View.GONE);
                                }
                            }
                        }.executeInThreadPool();
                    }
                }
            });

            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentFragment.isAllowItemClick()) {
                        new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
                            @Override
                            protected void onPreExecute() {
                                showDialog = false;
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(Void... params) {
                                LPResponse r;
                                Log.d(TAG, "feed.meetingId = " + feed.meetingId);
                                r = LPApplication.getInstance().getAccountService().meetingRespondentStatus(String.valueOf(2), feed.otherUser.login);
                                return r;
                            }

                            @Override
                            protected void onPostExecute(LPResponse response) {
                                super.onPostExecute(response);
                                // Same handling as confirm, but with the declined string in the
                                // row and the toast.
                                if (response.ok) {
                                    holder.buttonContainer.setVisibility(View.GONE);
                                    holder.feedMessage.setText(LPApplication.getInstance().getString(R.string.str_feed_declined_to_meeting,
                                            feed.otherUser.getName()));
                                    LPApplication.getInstance().showToast(LPApplication.getInstance().getString(R.string.str_feed_declined_to_meeting,
                                            feed.otherUser.getName()), Toast.LENGTH_LONG);

                                    saveMeetingId(feed.meetingId);
                                } else {
                                    LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                    Log.d(TAG, "response.strErr.toString() = " + response.strErr.toString());

                                    holder.buttonContainer.setVisibility(View.GONE);
                                }
                            }
                        }.executeInThreadPool();
                    }
                }
            });
        }
        Log.d("TEST", "feed.type = " + (feed != null ? String.valueOf(feed.type) : "null") + " | " + position);
        // Reached only on the no-event path, where convertView itself may be null.
        if (view == null)
            return new LinearLayout(mContext);
        else
            return view;
    }

    /**
     * A character of -1 leaves the icon view as the layout or an earlier case set it. Any other
     * value selects a drawable by name at run time: character 3 gives meeting_icon_3, looked up in
     * the package named by a string resource and drawn with a white colour filter on a black
     * circle. getIdentifier returns 0 when no drawable of that name exists.
     */
    private void setFeedMeetingIcon(final Holder holder, final FriendFeed feed) {
        if (feed.character != -1) {
            holder.meetingIcon.setVisibility(View.VISIBLE);
            holder.meetingIcon.setColorFilter(Color.argb(255, 255, 255, 255));
            holder.meetingIcon.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_black_background_with_stroke));
            holder.meetingIcon.setImageResource(LPApplication.getInstance().getResources().getIdentifier("meeting_icon_"+ feed.character,
                    "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
        }
    }

    /**
     * Appends to the shared list and returns the number of items given. It does not call
     * notifyDataSetChanged, so the list shows the new rows only after something else triggers a
     * redraw.
     */
    @Override
    public int addData(Collection<? extends FriendFeed> data) {
        mFeed.addAll(data);
        Log.d("TEST", "mFeed size " + mFeed.size());
        return data.size();
    }

    /**
     * Empties the caller's list in place, with no change notification sent from here.
     */
    public void clearData() {
        mFeed.clear();
    }

    /**
     * The stored set is copied into a new HashSet before adding, because a set returned by
     * getStringSet must not be modified in place. Example: with {"5"} stored and meeting id 8, the
     * key ends up holding {"5","8"}, and saving 5 again leaves it unchanged. The key is the last
     * login followed by meeting_id, so each account keeps its own set, and apply writes it in the
     * background.
     */
    private void saveMeetingId(final int meetingId) {
        Log.d(TAG, "saveMeetingId meetingId = " + meetingId);
        Set<String> setForRestore = new HashSet<String>(preferences.getStringSet(Settings.getLastUserLogin() + "meeting_id", new HashSet<String>()));
        setForRestore.add(String.valueOf(meetingId));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(Settings.getLastUserLogin() + "meeting_id", setForRestore);
        editor.apply();
    }

    /**
     * The row's subviews, looked up once per inflation; both button listeners close over the
     * instance created for their row.
     */
    private class Holder {
        TextView feedMessage;
        TextView timestamp;
        ImageView userAvatar;
        ImageView meetingIcon;
        View buttonContainer;
        ImageButton btnConfirm;
        ImageButton btnReject;
    }
}
