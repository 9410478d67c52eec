/*
 * Backs a chat list with messages held in a caller-supplied map keyed by message id, and maps list
 * positions to messages through a sorted copy of the map's keys. Each row is inflated afresh in
 * initView, which picks the avatar icon, status badge, author label and attachment images from the
 * message and wires handlers for the avatar, the per-message popup menu and photo viewing. Menu
 * actions send server requests on LPAsyncTask background work and update the message and the list
 * when they finish. Methods that add or remove entries rebuild the sorted index while holding the
 * map's own monitor, the same lock getCount and getItem take.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.query.Update;
import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.geochat.GeoChatMessagesManager;
import ru.zendavex.ui.CurrentGeoChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.LPAsyncTask;

/**
 * List adapter whose positions follow ascending message-id order, not insertion order; it also
 * accepts batches of new messages through IAddData.
 */
public class CurrentGeoChatMessageAdapter extends BaseAdapter implements IAddData<GeoChatMessage> {

    /**
     * Holds a framework color resource id, not a resolved ARGB value, so it must go through
     * getResources().getColor before it can be used as a color.
     */
    public static final int COLOR_DARK_GRAY = android.R.color.darker_gray;
    private static final String TAG = "CurrentChatAdapter";
    /**
     * Only the most recently opened popup menu is kept here, so dismissMenuPopup can close that
     * one alone.
     */
    private PopupMenu popup;
    /**
     * Cached rounded-corner mask for photo attachments. The weak reference lets the garbage
     * collector reclaim the bitmap, after which initView rebuilds it on the next photo row.
     */
    private WeakReference<Bitmap> messageMask = new WeakReference<>(null);
    private Calendar calendar = Calendar.getInstance();
    public Activity mContext;
    /**
     * Set by checkMessagesToAdd to the number of incoming messages whose ids are not yet in the
     * map.
     */
    public int addedMessagesCount = 0;
    private CurrentGeoChatFragment parentFragment;
    private boolean isInlineAdEnabled = false;
    private  User user;
    /**
     * When false, avatar icons get no click listener, so tapping them opens no profile.
     */
    private boolean deanon = true;
    /**
     * Edge length in pixels of the square box used for non-sticker attachments and for the photo
     * mask.
     */
    private int photoSizePx;
    private int iconPadding;
    public int totalGeoChatsInvolved = 0;
    /**
     * Fallback karma cost shown in the "need more karma" popup when the dating-request response
     * has no karmacost field.
     */
    private int minKarmaToDatingRequestAva = 20;

    /**
     * The adapter increments this manager's currentMessagesNumber and currentDBOffset whenever
     * addMessage stores a new message.
     */
    public GeoChatMessagesManager messagesManager;

    private final LayoutInflater mInflater;
    /**
     * The same map object the caller passed in. It serves as both the data store and the lock for
     * every synchronized block in this class.
     */
    private HashMap<Long, GeoChatMessage> messagesHashMap;
    private HashMap<Long, GeoChatMessage> messagesHashMapShadow;
    private ArrayList<Long> messagesMapIndexShadow;
    /**
     * Keys of messagesHashMap in ascending order; position i in the list is the message stored
     * under the i-th smallest key. It must be rebuilt after any key is added or removed, or
     * positions go stale.
     */
    private ArrayList<Long> messagesMapIndex;

    /**
     * Groups a row's child views. It is stored as the row's tag, though each row is inflated anew
     * rather than recycled.
     */
    private class Holder {
        TextView message;
        TextView time;
        TextView author;
        ImageView icon;
        FrameLayout messageMenu;
        ViewGroup messageContainer;
        ProgressBar iconAbsent;
        ProgressBar sendingProgress;
        ImageView adminStatus;
    }

    /**
     * The index is built while holding the map's monitor so another thread cannot change the keys
     * during the copy. Example: keys {9, 2, 5} give the index [2, 5, 9].
     */
    public CurrentGeoChatMessageAdapter(Activity ctx, HashMap<Long,GeoChatMessage> messages, GeoChatMessagesManager messagesManager, CurrentGeoChatFragment parentFragment, boolean isInlineAdEnabled, boolean deanon) {
        messagesHashMap = messages;
        this.isInlineAdEnabled = isInlineAdEnabled;
        this.parentFragment = parentFragment;
        this.deanon = deanon;

        synchronized (messages) {
            messagesMapIndex = new ArrayList<Long>(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
        mContext = ctx;
        mInflater = (LayoutInflater)
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The signed-in user is captured once at construction. The avatar handler and
        // loadUserProfile compare against this snapshot.
        user = LPApplication.getInstance().getAccountService().getUser();
        this.messagesManager = messagesManager;
        photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
        iconPadding = mContext.getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is passed along, but initView always inflates a new row, so every row gets
        // fresh listeners and state.
        return initView(R.layout.view_row_geo_chat, convertView, parent, position);
    }

    /**
     * Builds a whole row for the message at position. A null message yields an empty LinearLayout
     * so the list never receives null. Layout and binding happen under the map lock so the message
     * set cannot change halfway through.
     */
    private View initView(int resID, View convertView, ViewGroup parent, int position) {
        final GeoChatMessage message = getItem(position);
        View rowView;

        if (position >= getCount()) {
            int z = getCount();
        }

        if (message == null)
            return new LinearLayout(mContext);

        synchronized (messagesHashMap) {
            rowView = mInflater.inflate(resID, parent, false);
            Holder holder = new Holder();
            holder.message = (TextView) rowView.findViewById(R.id.geoChatMessage);
            holder.time = (TextView) rowView.findViewById(R.id.geoChatTime);
            holder.author = (TextView) rowView.findViewById(R.id.geoChatAuthor);
            holder.messageMenu = (FrameLayout) rowView.findViewById(R.id.message_menu);
            holder.icon = (ImageView) rowView.findViewById(R.id.geoChatIcon);
            holder.messageContainer = (ViewGroup) rowView.findViewById(R.id.message_bubble_container);
            holder.iconAbsent = (ProgressBar) rowView.findViewById(R.id.geoChatIconProgress);
            holder.adminStatus = (ImageView) rowView.findViewById(R.id.adminStatusIcon);
            holder.sendingProgress = (ProgressBar) rowView.findViewById(R.id.geoChatSendProgress);

            // Type 1 messages still being sent appear at half opacity with a spinner until sent
            // becomes true.
            if (message.type == 1 && !message.sent) {
                holder.messageContainer.setAlpha(0.5f);
                holder.sendingProgress.setVisibility(View.VISIBLE);
            } else {
                holder.messageContainer.setAlpha(1f);
                holder.sendingProgress.setVisibility(View.GONE);
            }

            if (message.avaurl != null) {
                message.avaurl.isEmpty();
            }

            // иконка участника строится по его user_id
            if (message.user_id >= 0) {
                holder.iconAbsent.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                Log.d("TEST", "message.user_id = " + message.user_id);

                holder.icon.setImageResource(mContext.getResources().getIdentifier("geo_chat_"+GeoChatMessage.getIconResourceId(message.user_id) ,
                        "drawable", mContext.getResources().getString(R.string.package_name_for_resources)));

                // mutate() gives this row its own drawable state, so coloring this background does
                // not recolor the round background used by other rows.
                Drawable d = mContext.getResources().getDrawable(R.drawable.round_background).mutate();
                holder.icon.setBackgroundDrawable(d);

                GradientDrawable drawable = (GradientDrawable) holder.icon.getBackground();
                drawable.setColor(GeoChatMessage.getIconColor(message.user_id));

                holder.icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            }
            else {
                holder.iconAbsent.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                holder.icon.setPadding(0, 0, 0, 0);
            }

            // Precedence runs unsubscribed, then chat owner, then moderator. An owner who is not
            // subscribed therefore gets the eye icon, not the gold badge. Anyone matching none of
            // the three has the badge hidden.
            if (!message.userSubscribed) {
                holder.adminStatus.setImageResource(R.drawable.blind_eye_icon);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.dark_gray));
            } else if (message.isOwnerMessage()) {
                holder.adminStatus.setImageResource(R.drawable.geo_chat_0);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.gold_color));
            }
            else if (message.isModerator) {
                holder.adminStatus.setImageResource(R.drawable.geo_chat_21);
                holder.adminStatus.setColorFilter(mContext.getResources().getColor(R.color.gold_color));
            }
            else {
                holder.adminStatus.setVisibility(View.GONE);
            }


            // Клик по иконке открывает профиль только при включённом деаноне.
            if (deanon) {
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isAllowItemClick gates the tap, and each branch that opens something
                        // clears it so a quick second tap does nothing. Non-star users who tap
                        // someone else's avatar trigger a payment-service request instead of
                        // seeing a profile. Tapping their own avatar opens their own profile in
                        // mode 6. Star users get the tapped user's profile loaded by login.
                        if (parentFragment.isAllowItemClick()) {
                            LPApplication.hideSoftKeyboard(mContext, 0);
                            if (!user.isStar) {
                                if (!user.login.equals(message.login)) {
                                    final ArrayList statParams = new ArrayList<>();
                                    Handler handler = new Handler();
                                    // The payment request is posted to a Handler created here, so
                                    // it runs after the current click handling returns rather than
                                    // inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                        }
                                    });
                                    parentFragment.setAllowItemClick(false);
                                } else {
                                    OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                                    fragment.setMode(6);
                                    fragment.setUser(user);
                                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                                }
                            } else {
                                LPApplication.hideSoftKeyboard(mContext, 0);
                                parentFragment.setAllowItemClick(false);
                                OtherUser otherUser = new OtherUser();
                                loadUserProfile(otherUser, message.login);
                                parentFragment.setAllowItemClick(false);
                            }
                        }
                    }
                });
            }

            // Decides whether the row gets the three-dot menu. For example, a message from someone
            // else in a subscribed, unbanned chat that has not been complained about shows it.
            // Every message in a chat the user is not subscribed to also shows it.
            if ((!message.parentGeoChat.isBanned && message.parentGeoChat.subscr && !message.isMyMessage() &&
                    !message.blamed) || (!message.isMyMessage() && message.attachList.size() > 100) ||
                    !message.parentGeoChat.subscr) {

                holder.messageMenu.setVisibility(View.VISIBLE);

                holder.messageMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A shared anchor view in the fragment is moved to the tapped button's x
                        // position and the row's y position, so the PopupMenu opens next to this
                        // row.
                        View anchor = parentFragment.getRootView().findViewById(R.id.menu_anchor);
                        anchor.setX(v.getX());
                        anchor.setY(((View)v.getParent()).getY());


                        popup = new PopupMenu(mContext, anchor);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.geo_chat_message_popup_menu, popup.getMenu());

                        // Each title is set before any item can be removed. findItem on an item
                        // that is already gone returns null, and setTitle would then throw.
                        popup.getMenu().findItem(R.id.block_user).setTitle(
                                (message.parentGeoChat.isOwn || message.parentGeoChat.canModerate) ?
                                R.string.str_geo_chat_message_menu_block :
                                R.string.str_geo_chat_message_menu_complain
                        );

                        // Moderators, the chat owner and already-complained messages cannot be
                        // blocked or reported, so that item is dropped.
                        if (message.isModerator || message.isOwnerMessage() || message.blamed)
                            popup.getMenu().removeItem(R.id.block_user);

                        // In unsubscribed chats the viewer cannot open profiles or send dating
                        // requests.
                        if (!message.parentGeoChat.subscr) {
                            popup.getMenu().removeItem(R.id.view_user_profile);
                            popup.getMenu().removeItem(R.id.request_user_person);
                        }

                        // Hide photo makes sense only if the message has attachments that are
                        // still visible.
                        if (message.isPhotoComplained || message.attachList.size()==0)
                            popup.getMenu().removeItem(R.id.hide_photo);

                        MenuItem itemToggleModerator = popup.getMenu().findItem(R.id.set_as_moderator);

                        itemToggleModerator.setTitle(
                                (message.isModerator) ?
                                        R.string.str_geo_chat_message_menu_unset_moderator :
                                        R.string.str_geo_chat_message_menu_set_moderator
                        );

                        // Only the chat's owner may grant or revoke moderator rights.
                        if (!message.parentGeoChat.isOwn)
                            popup.getMenu().removeItem(R.id.set_as_moderator);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.view_user_profile:
                                        LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                                        // Only star users can open another user's profile from
                                        // here. Others are sent to the purchase screen.
                                        if (LPApplication.getInstance().getAccountService().getUser().isStar) {
                                            getUserData(message);
                                        } else {
                                            GooglePurchaseFragment googlePurchaseFragment = new GooglePurchaseFragment();
                                            UserHomeActivity.addFragment(googlePurchaseFragment, "ru.zendavex.ui.GooglePurchaseFragment", false);
                                        }
                                        LPApplication.sendFireBaseEvent("Chats_action_View_profile", null);
                                        break;
                                    case R.id.request_user_person:
                                        // Sends the dating request for this chat and user on a
                                        // background thread. On success, needpay_karma == 1 means
                                        // the request needs karma, so a popup shows the cost,
                                        // falling back to 20. Otherwise a confirmation toast
                                        // appears. A failure shows a toast only when errno is 4.
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {
                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                return LPApplication.getInstance().getAccountService().geoChatDatingUser(message.parentGeoChat.chat_id, message.user_id);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse result) {
                                                super.onPostExecute(result);

                                                if (result.ok) {

                                                    if (result.jsResponse.optInt("needpay_karma",0) == 1) {
                                                        int karmaCost = result.jsResponse.optInt("karmacost", minKarmaToDatingRequestAva);
                                                        UserHomeActivity activity = UserHomeActivity.getInstance();
                                                        String str = LPApplication.getInstance().getString(R.string.str_neeed_more_karma_dating_request_title);
                                                        activity.showNeedMoreKarmaPopup(str, karmaCost);
                                                    }
                                                    else {
                                                        LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
                                                        LPApplication.sendFireBaseEvent("Chats_action_Meeting", null);
                                                    }

                                                }
                                                else {
                                                    if (result.errno == 4) {
                                                        LPApplication.getInstance().showToast(result.strErr.toString());
                                                    }
                                                }
                                            }
                                        }.executeInThreadPool();
                                        break;
                                    case R.id.block_user:
                                        // Blocks or reports the author, depending on the menu
                                        // title chosen above. On success, marking the message
                                        // blamed and its photo complained dims the row to 0.1
                                        // alpha and hides its attachments on the next redraw. The
                                        // flags are also saved so they persist.
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {
                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                return LPApplication.getInstance().getAccountService().geoChatBlockUser(message.parentGeoChat.chat_id, message.user_id);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse result) {
                                                super.onPostExecute(result);

                                                if (result.ok) {
                                                    LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
                                                    message.blamed = true;
                                                    message.isPhotoComplained = true;
                                                    message.save();

                                                    notifyDataSetChanged();
                                                    LPApplication.sendFireBaseEvent("Chats_action_\u0421omplain_on_user", null);
                                                }
                                                else
                                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                            }
                                        }.executeInThreadPool();
                                        break;
                                    // Hides attachments only on this device. The flag is saved
                                    // locally and no request is sent to the server.
                                    case R.id.hide_photo:
                                        message.isPhotoComplained = true;
                                        message.save();
                                        notifyDataSetChanged();
                                        break;
                                    case R.id.set_as_moderator: {
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {

                                            // The old state is captured when the task object is
                                            // created, before the background step runs. It picks
                                            // the toast text and the final state even if
                                            // isModerator changes while the request is in flight.
                                            boolean oldModeratorState =  message.isModerator;

                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                // Asks the server for the opposite of the current
                                                // moderator flag.
                                                return LPApplication.getInstance().getAccountService().
                                                        geoChatModerator(message.parentGeoChat.chat_id, message.user_id, !message.isModerator);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse result) {
                                                super.onPostExecute(result);

                                                if (result.ok) {
                                                    LPApplication.getInstance().showToast(oldModeratorState ?
                                                            R.string.str_geo_chat_message_unset_moderator :
                                                            R.string.str_geo_chat_message_set_moderator );

                                                    // The database write and in-memory update run on a
                                                    // separate thread off the UI thread. The new state
                                                    // is written to every stored message by this
                                                    // user_id, both in the database and in the map, so
                                                    // all of that author's rows change their badge
                                                    // together.
                                                    Thread thread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            message.isModerator = !oldModeratorState;

                                                            LPApplication.sendGoogleAnalyticsEvent("event", "application", (message.isModerator ? "geochat_set_moderator" : "geochat_unset_moderator"), null);

                                                            new Update(GeoChatMessage.class)
                                                                    .set("isModerator = ?", message.isModerator)
                                                                    .where("user_id = ?", message.user_id).execute();
                                                            LPApplication.sendFireBaseEvent( (message.isModerator) ? "\u0421hats_action_Delegate_moderation" : "\u0421hats_action_Revoke_moderation", null);

                                                            // Locking the map keeps this walk from running
                                                            // alongside a thread that adds or removes messages.
                                                            synchronized (messagesHashMap) {
                                                                for (GeoChatMessage msg : messagesHashMap.values()) {
                                                                    if (msg.user_id == message.user_id)
                                                                        msg.isModerator = message.isModerator;
                                                                }
                                                            }

                                                            UserHomeActivity activity = UserHomeActivity.getInstance();
                                                            if (activity != null) {
                                                                // The adapter change notice is posted back to the UI
                                                                // thread. If no activity instance exists, the list
                                                                // is not refreshed here.
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {

                                                                        notifyDataSetChanged();

                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });

                                                    thread.start();
                                                }
                                                else
                                                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                                            }
                                        }.executeInThreadPool();
                                    }
                                    break;

                                    default:
                                        break;
                                }
                                // Returning true marks the click as handled for every item id,
                                // including ones not matched above.
                                return true;
                            }
                        });

                        popup.show();
                    }
                });

            }


            rowView.setTag(holder);
            rowView.setAlpha(1f);

            String sDate = LPApplication.getInstance().getRelativeTime(message.timestamp);
            // Html.fromHtml is applied to the relative-time string, so any markup it contains is
            // rendered, not shown literally.
            holder.time.setText(Html.fromHtml(sDate));

            holder.author.setVisibility(View.VISIBLE);

            if (message.isMyMessage() && message.isOwnerMessage()) {
                holder.author.setText(
                        mContext.getResources().getString(R.string.str_geo_chat_created_by_me)
                );
            }
            else if (message.isMyMessage())
                holder.author.setText(mContext.getResources().getString(R.string.str_geo_chat_written_by_me));
            else if (message.isOwnerMessage())
                holder.author.setText(mContext.getResources().getString(R.string.str_geo_chat_written_by_author));
            else {

                holder.author.setVisibility(View.INVISIBLE);
            }

            holder.message.setText(message.msg);

            // Keeps only the container's first and last children. For example, five children lose
            // indices 1 through 3.
            if (holder.messageContainer.getChildCount() > 2)
                holder.messageContainer.removeViews(1, holder.messageContainer.getChildCount() - 2);


            // Attachments are skipped once the photo is hidden. A sticker whose id is missing from
            // the loaded sticker map is skipped silently and leaves the bubble styling alone.
            if (message.attachList.size() > 0 && !message.isPhotoComplained) {
                for(AbstractAttach attach : message.attachList) {
                    ImageView img = new ImageView(mContext);
                    int photoSize = photoSizePx;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    if (attach.attachType == 3) {
                        int stickerID = ((StickerAttach) attach).getStickerID();
                        if (LPApplication.stickerMap != null && LPApplication.stickerMap.containsKey(stickerID)) {
                            // Sticker size is its stored width and height times the sticker
                            // density. For example, 64 by 48 at density 3 gives a 192 by 144 pixel
                            // box.
                            photoSize = LPApplication.stickerMap.get(stickerID).width * StickerSet.getDensity();
                            int stickerHeight = LPApplication.stickerMap.get(stickerID).height * StickerSet.getDensity();
                            params.width = photoSize;
                            params.height = stickerHeight;
                        } else {
                            continue;
                        }

                    }
                    else {
                        params.width = photoSize;
                        params.height = photoSize;
                    }
                    img.setLayoutParams(params);
                    // A message with a shown attachment loses the bubble's padding and background,
                    // so the image shows without the bubble frame.
                    holder.messageContainer.setPadding(0,0,0,0);
                    holder.messageContainer.setBackgroundResource(android.R.color.transparent);

                    // Type 2 attachments get the nine-patch mask drawn into a square ARGB bitmap
                    // of the attachment size. This bitmap is built only when the weak cache is
                    // empty.
                    if (attach.attachType == 2) {

                        if (messageMask.get() == null) {
                            NinePatchDrawable maskDrawable = (NinePatchDrawable) LPApplication.getInstance().getResources().getDrawable(R.drawable.nine_patch_4);
                            maskDrawable.setBounds(new Rect(0, 0, photoSize, photoSize));
                            Bitmap maskBmp = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
                            Canvas bmpCanvas = new Canvas(maskBmp);
                            maskDrawable.draw(bmpCanvas);
                            messageMask = new WeakReference<>(maskBmp);
                        }

                        final String attachUrl = attach.getMediaURL();

                        final long msgTime = message.timestamp;

                        // In mode 1 photos are not clickable.
                        if (parentFragment.mode != 1)
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds an album from every ImageAttach in list order across all
                                // loaded messages. The tapped photo's index is found by matching
                                // both the message timestamp and the URL, and stays -1 if nothing
                                // matches.
                                if (UserHomeActivity.fragment.isAllowItemClick()) {
                                    ViewUserAlbumsPhotoFragment viewUserAlbumsPhotoFragment = new ViewUserAlbumsPhotoFragment();

                                    OtherUser fromUser = new OtherUser();
                                    Album album = new Album(false);

                                    int position = -1;

                                    for(int i=0; i < getCount(); i++) {
                                        GeoChatMessage itemMessage =  getItem(i);
                                        if (itemMessage != null && itemMessage.attachList.size() > 0) {
                                            for(AbstractAttach itemMessageAttach: itemMessage.attachList) {
                                                if (itemMessageAttach instanceof ImageAttach) {
                                                    Photo photo = new Photo();
                                                    photo.id = 0;
                                                    photo.intim = 0;
                                                    photo.state = 0;
                                                    photo.setUrl(itemMessageAttach.getMediaURL());
                                                    album.photos.add(photo);

                                                    if (msgTime == itemMessage.timestamp && attachUrl.equals(itemMessageAttach.getMediaURL()))
                                                        position =  album.photos.size()-1;
                                                }
                                            }
                                        }
                                    }

                                    viewUserAlbumsPhotoFragment.setUser(fromUser);
                                    viewUserAlbumsPhotoFragment.setUserAlbum(album);
                                    viewUserAlbumsPhotoFragment.setCurrentPosInAlbum(position);

                                    UserHomeActivity.addFragment(viewUserAlbumsPhotoFragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                    UserHomeActivity.fragment.setAllowItemClick(false);
                                }
                            }
                        });
                    }

                    // Each image goes in just before the container's last two children, so images
                    // keep their order. For example, [A, B] becomes [img1, A, B], then [img1,
                    // img2, A, B].
                    holder.messageContainer.addView(img, holder.messageContainer.getChildCount() - 2);
                    // Only type 2 attachments are drawn through the cached mask; other types load
                    // unmasked at the same box size.
                    ImageLoaderHelper.getInstance().loadCustomMaskedImage(
                            attach.getMediaURL(), img,  R.drawable.img_attach_photo_stub, true, params.width, params.height, (attach.attachType == 2) ? messageMask.get() : null, 300, null, false);
                }
            }
            // Mode 1 strips the row down to icon and text. It hides time, menu, badge, author and
            // the bubble background, and draws white text with a black shadow to keep it readable.
            if (parentFragment.mode == 1) {
                holder.time.setVisibility(View.GONE);
                holder.messageMenu.setVisibility(View.GONE);
                holder.messageContainer.setBackground(null);
                holder.adminStatus.setVisibility(View.GONE);
                holder.author.setVisibility(View.GONE);
                holder.iconAbsent.setVisibility(View.GONE);
                holder.message.setTextColor(Color.WHITE);
                ViewGroup msgBubble = (ViewGroup)rowView.findViewById(R.id.geochatMessageRoot);
                msgBubble.setPadding(0,0,0,0);

                holder.icon.setAlpha(0.7f);
                holder.message.setShadowLayer(1f, 1f, 1f, Color.BLACK);
            }

        }

        // Set outside the lock and after the earlier 1f reset, so it wins. Complained or hidden
        // messages end up almost transparent.
        rowView.setAlpha((message.blamed || message.isPhotoComplained)? 0.1f : 1f);

        return rowView;
    }

    /**
     * Loads the author's profile for this chat by chat_id and user_id, then opens it in mode 2. If
     * profile parsing throws, the exception is dropped and the partly filled user still opens. A
     * failed request shows strErr only when the server sent one.
     */
    private void getUserData(final GeoChatMessage geoChatMessage) {
        new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {

            private OtherUser otherUser = null;
            private String errorMessage = null;
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse result = LPApplication.getInstance().getAccountService().getOtherUserProfile(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
                Log.v("TEST", "response:" + result.jsResponse);
                if (result.ok) {
                    otherUser = new OtherUser();
                    try {
                        otherUser.updateUserData(result.jsResponse.optJSONObject("profile"));
                    } catch (Exception e) {
                    }
                } else if (result.strErr != null) {
                    errorMessage = result.strErr.toString();
                }
                return result;
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);

                if (otherUser != null) {
                    OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                    fragment.setUser(otherUser);
                    fragment.setMode(2);
                    UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.ViewUserFragment", false);
                } else if (errorMessage != null) {
                    LPApplication.getInstance().showToast(errorMessage);
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Fills the given OtherUser by login and saves it if that succeeds, then always loads albums.
     * The album response is what onPostExecute checks. The profile opens in mode 6 when the uid is
     * the signed-in user's, otherwise mode 1. A null name means "user not found".
     */
    public void loadUserProfile(final OtherUser otherUser, final String login) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {

                LPResponse result = LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(login, otherUser);
                if (result.ok) {
                    otherUser.saveUser();
                }

                return LPApplication.getInstance().getAccountService().loadAllAlbum(otherUser);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);

                if (result.ok && otherUser != null) {

                    // The activity may be gone by the time the request finishes; then nothing is
                    // shown.
                    if (UserHomeActivity.getInstance() == null) return;

                    if (otherUser.getName() != null) {
                        OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                        fragment.setUser(otherUser);
                        if (otherUser.uid == user.uid)
                            fragment.setMode(6);
                        else
                            fragment.setMode(1);
                        UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                    }

                    else
                        LPApplication.getInstance().showToast(R.string.err_message_user_not_found, Toast.LENGTH_LONG);
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Removes by key and rebuilds the sorted index. Nothing is redrawn until notifyDataSetChanged
     * is called.
     */
    public void removeItem(long muid) {
        synchronized (messagesHashMap) {
            messagesHashMap.remove(muid);
            messagesMapIndex.clear();
            messagesMapIndex.addAll(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
    }


    @Override
    public int addData(Collection<? extends GeoChatMessage> list) {

        if (list == null) return 0;

        GeoChatMessage[] newMessages = list.toArray(new GeoChatMessage[0]);
        // Despite its name, this becomes true as soon as any single message is accepted.
        boolean allWereAdded = false;

        synchronized (messagesHashMap) {

            for (int n = 0; n < newMessages.length; n++) {
                GeoChatMessage msg = newMessages[n];
                if (ChatMessageHelper.putGeoChatMessageToMap(messagesHashMap, msg))
                    allWereAdded = true;
            }

            if (allWereAdded) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
            }
        }
        return (list.size());
    }

    /**
     * Counts incoming messages whose muid is not already a key, without changing the map.
     * Duplicates inside the list count each time. For example, map keys {1, 2} and incoming muids
     * [2, 3, 3] give 2.
     */
    public int checkMessagesToAdd(Collection<? extends GeoChatMessage> list) {
        addedMessagesCount = 0;
        if (list == null) return 0;
        GeoChatMessage[] newMessages = list.toArray(new GeoChatMessage[0]);

        synchronized (messagesHashMap) {
            addedMessagesCount = 0;
            for (int n = 0; n < newMessages.length; n++) {
                GeoChatMessage msg = newMessages[n];
                if (! messagesHashMap.containsKey(msg.muid)) {
                    addedMessagesCount++;
                }
            }
        }

        return addedMessagesCount;
    }

    /**
     * Returns a copy taken under the lock. Its order is the HashMap's iteration order, not the
     * sorted display order.
     */
    public ArrayList<GeoChatMessage> getData() {
        synchronized (messagesHashMap) {
            return new ArrayList<>(messagesHashMap.values());
        }
    }

    /**
     * When the helper accepts the message, this rebuilds the index, advances the manager's message
     * count and database offset by one, and refreshes the list. It returns size minus one, the
     * last position, whether or not the message was stored.
     */
    public int addMessage(GeoChatMessage msg) {

        synchronized (messagesHashMap) {
            if (ChatMessageHelper.putGeoChatMessageToMap(messagesHashMap, msg)) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);


                messagesManager.currentMessagesNumber++;
                messagesManager.currentDBOffset++;

                notifyDataSetChanged();
            }


            return messagesHashMap.size() - 1;
        }
    }

    /**
     * Updates avaurl on every message from this uid. The keys do not change, so the rebuilt index
     * comes out the same as before.
     */
    public void updateAvatar(long uid, String userAvaUrl) {

        for (GeoChatMessage msg : messagesHashMap.values()) {
            if (msg.user_id == uid)
                msg.avaurl = userAvaUrl;
        }

        messagesMapIndex.clear();
        messagesMapIndex.addAll(messagesHashMap.keySet());
        Collections.sort(messagesMapIndex);
    }

    @Override
    public int getCount() {

        // Java monitors are reentrant, so getItem can call this while already holding the same
        // lock.
        synchronized (messagesHashMap) {
            return messagesHashMap.size();
        }
    }

    @Override
    public GeoChatMessage getItem(int position) {

        // A position past the end returns the last message rather than throwing. With index [2, 5,
        // 9], position 1 gives message 5 and position 7 gives message 9.
        synchronized (messagesHashMap) {
            if (getCount() == 0) {
                return null;
            }

            if (position >= getCount() ) {
                return messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1));
            }
            else {
                return messagesHashMap.get(messagesMapIndex.get(position));
            }
        }


    }

    public void dismissMenuPopup() {
        if (popup != null)
            popup.dismiss();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever a message with a smaller key is added or
        // removed.
        return position;
    }
}
