/*
 * Feeds a list-based chat screen with rows built from a shared map of messages keyed by Long, plus
 * a sorted list of those keys that maps each list position to a key. Every read and write of the
 * map, and each rebuild of the key index, happens while holding the map's own lock, because the
 * caller passes in and keeps the same map. getView sends meeting messages to initMeetingView and
 * all other messages to initView. initView reuses recycled rows through holder tags, adds
 * attachment views and wires click handlers for photos, maps, geo-chat invites and premium
 * purchase buttons. addData and addMessage merge new messages through ChatMessageHelper, rebuild
 * the index, clear restrictions for fake partners and refresh the list.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Meeting;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GeoAttach;
import ru.zendavex.data.attach.GeoChatInviteAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.MeetingAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;
import ru.zendavex.ui.dialog.MapFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.analytics.PaySource;

/**
 * Adapter over the shared message map. Positions come from messagesMapIndex, so row order is
 * ascending key order, not map iteration order.
 */
public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage> {

    private static final String TAG = "CurrentChatAdapter";

    /**
     * Activity used for inflating, resources and strings. It is public, so other classes can reach
     * it directly.
     */
    public Activity mContext;
    private OtherUser otherUser;
    /**
     * The logged-in account, read once in the constructor from the application's account service
     * and passed to rows for own and meeting messages.
     */
    private User user;
    private final LayoutInflater mInflater;

    /**
     * Rounded-corner bitmaps built lazily in initView from nine-patch drawables, one for own
     * messages and one for the partner's. They stay null until the first image attachment of that
     * direction is bound, or after an OutOfMemoryError while building them.
     */
    private Bitmap myMessageMask;
    private Bitmap otherMessageMask;
    /**
     * Side length in pixels of a regular attachment, taken from R.dimen.attach_image_size. Geo
     * attachments use it as width and half of it as height.
     */
    private int photoSizePx;
    /**
     * Reused Calendar for the time-gap check in initView. Each check overwrites its time twice, so
     * two times can never be compared on it at once.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Owned jointly with the caller. Its monitor is the lock for this map and for
     * messagesMapIndex, and every accessor below enters it before touching either.
     */
    private HashMap<Long, ChatMessage> messagesHashMap;  // Это изменяемый список для отображения в вьюхе, коллекция синхронизирована
    /**
     * Must always hold exactly the map's keys in ascending order. Every method that changes the
     * map clears, refills and sorts it in the same synchronized block, otherwise getItem would
     * resolve positions to missing or wrong keys.
     */
    private ArrayList<Long> messagesMapIndex; // Список ключей (индекс)
    /**
     * Public so callers can read its counters. addMessage increments currentMessagesNumber and
     * currentDBOffset each time the map actually changes.
     */
    public MessagesManager messagesManager;

    // Для счетчика прочитаных сообщений
    public int addedMessagesCount = 0;  // Количество последних добавленных сообщений

    // Встречи
    private List<Meeting> meetings = new ArrayList<>();
    /**
     * Receives the meeting card's agree button taps from initMeetingView with the meeting id,
     * attach status and meeting form.
     */
    private OnClickListener onClickListener;
    /**
     * Maps meeting id to a locally known answer status. It overrides the attach status only to
     * decide whether the meeting button stays enabled, and it is also handed to ChatMessageHelper
     * when messages are merged.
     */
    private HashMap<Integer, Integer> meetingStatuses;

    /**
     * Конструктор
     *
     * @param context             - контекст
     * @param onClickListener     - обработчик согласия на встречу
     * @param messagesHashMap     - коллекция сообщений
     * @param otherUser           - собеседник
     * @param messagesManager     - менеджер сообщений
     * @param meetingStatuses     - мэп статусов встреч
     */
    public CurrentChatAdapter(Activity context,
                              OnClickListener onClickListener,
                              HashMap<Long, ChatMessage> messagesHashMap,
                              OtherUser otherUser,
                              MessagesManager messagesManager,
                              HashMap<Integer, Integer> meetingStatuses) {
        // The map reference is stored, not copied, so later changes the caller makes to it reach
        // getCount at once, while the index is refreshed only by this class's own update methods.
        this.messagesHashMap = messagesHashMap;
        this.meetingStatuses = meetingStatuses;
        this.onClickListener = onClickListener;
        // The index is built under the map's lock so no other thread can add or remove keys
        // between reading keySet and sorting it.
        synchronized (this.messagesHashMap) {
            this.messagesMapIndex = new ArrayList<>(this.messagesHashMap.keySet());
            Collections.sort(this.messagesMapIndex); // Сортируем
        }
        this.otherUser = otherUser;
        this.mContext = context;
        // Taken once, so later changes to the account object are seen only if getUser returns the
        // same instance.
        user = LPApplication.getInstance().getAccountService().getUser();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.messagesManager = messagesManager;
        // A dimension resource converted to whole pixels, used as the default attachment width and
        // height.
        photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
    }

    /**
     * Добавляем встречи
     *
     * @param collection - список
     **/
    public void addMeetings(List<Meeting> collection) {
        // Meetings are appended without removing duplicates. initMeetingView uses indexOf, so the
        // first equal entry wins.
        meetings.addAll(collection);
        // Meeting cards depend on this list, so rows must be rebound after new meetings arrive.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItem returns null only when the map is empty. Positions past the end resolve to the
        // last message.
        ChatMessage currentChatMessage = getItem(position);
        if (currentChatMessage != null) {
            // Meeting messages use their own layout and holder. Other messages choose between a
            // normal and a restricted layout from showRestrictions and the type field, where 1
            // means the row belongs to the logged-in user.
            if (currentChatMessage.isMeetMessage()) { // Встреча
                convertView = initMeetingView(currentChatMessage, R.layout.meet_item, convertView, parent, user, position);
            } else if (currentChatMessage.type == 1) { // Мои сообщения
                convertView = initView(currentChatMessage, currentChatMessage.showRestrictions ? R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me, convertView, parent, user, position);
            } else {                        // Сообщения собеседника
                convertView = initView(currentChatMessage, currentChatMessage.showRestrictions ? R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser, convertView, parent, otherUser, position);
            }
        }
        // When the map is empty and nothing was recycled, an empty LinearLayout is returned so the
        // list never receives null.
        return convertView == null ? new LinearLayout(mContext) : convertView;
    }


    /**
     * Для сообщений-встреч
     */
    private View initMeetingView(ChatMessage message, int layout, View convertView, ViewGroup parent,
                                 AbstractUser abstractUser, int position) {

        // These values are computed but not used below. Only the view reuse and meeting lookup
        // affect the result.
        int count = getCount();
        int index = position >= count ? count : position;

        synchronized (messagesHashMap) {
            final View meetingView;
            MeetingHolder meetingHolder;
            // A recycled view is reused only when its tag is a MeetingHolder. A tag of the plain
            // Holder class means a regular message row, so a new meeting view is inflated instead.
            if (convertView != null && convertView.getTag() instanceof MeetingHolder) {  // Не создаем новый объект, используем уже созданный
                meetingView = convertView;
                meetingHolder = (MeetingHolder) convertView.getTag();
            } else { // Создаем новый объект
                meetingView = mInflater.inflate(layout, parent, false);
                meetingHolder = new MeetingHolder();
                meetingHolder.meetInfo = (TextView) meetingView.findViewById(R.id.meet_info);
                meetingHolder.meetTitle = (TextView) meetingView.findViewById(R.id.meet_title);
                meetingHolder.meetOkTitle = (TextView) meetingView.findViewById(R.id.meet_ok_title);
                meetingHolder.meetMessage = (TextView) meetingView.findViewById(R.id.meet_message);
                meetingHolder.meetIcon = (ImageView) meetingView.findViewById(R.id.meet_icon);
                meetingHolder.meetOk = (LinearLayout) meetingView.findViewById(R.id.meet_ok);
                meetingHolder.meetOkIcon = (ImageView) meetingView.findViewById(R.id.meet_ok_icon);

                meetingView.setTag(meetingHolder);
            }

            final MeetingAttach meetingAttach = message.getMeetAttach();
            final int currentMyMeetingId;
            int currentMyMeetingForm = 0;
            // Looks up the meeting through indexOf with a Meeting built from the attach id and
            // zero form and type, so finding it depends on how Meeting.equals compares these
            // objects.
            int currentMeetingIndex = meetings.indexOf(new Meeting(meetingAttach.getId(), 0, 0));
            int currentMyMeetingType = 0;
            // Form and type stay 0 when the meeting is unknown. Form 2 is treated as a video
            // meeting below, and any other value as an in-person one.
            if (currentMeetingIndex > -1) { // Знаем эту встречу
                Meeting currentMyMeeting = meetings.get(currentMeetingIndex);
                currentMyMeetingId = currentMyMeeting.getMeetingId();
                currentMyMeetingForm = currentMyMeeting.getForm();
                currentMyMeetingType = currentMyMeeting.getType();
            } else currentMyMeetingId = 0;

            // A card is drawn only when the stored meeting's id equals the attach id. Otherwise
            // every part of the card is hidden in the else branch at the end.
            if (currentMyMeetingId == meetingAttach.getId()) { // Встреча текущая
                int attachMeetingStatus = meetingAttach.getStatus();
                // The locally stored status, if present, replaces the attach status only in
                // attachMeetingStatus. The branches below still switch on the attach's own status.
                if (meetingStatuses.get(meetingAttach.getId()) != null)
                    attachMeetingStatus = meetingStatuses.get(meetingAttach.getId());
                // Enabled state and alpha are reset first, because a recycled view may still carry
                // the dimmed state of another meeting.
                meetingHolder.meetOk.setEnabled(true);
                meetingHolder.meetOk.setAlpha(1.0f);
                // Status 0 shows the full invitation card. If a local answer already exists, the
                // button stays visible but is disabled and drawn at 0.5 alpha until the server
                // status changes.
                if (meetingAttach.getStatus() == 0) { // Ожидаемое
                    meetingHolder.meetInfo.setVisibility(View.GONE);
                    meetingHolder.meetTitle.setVisibility(View.VISIBLE);
                    meetingHolder.meetIcon.setVisibility(View.VISIBLE);
                    meetingHolder.meetMessage.setVisibility(View.VISIBLE);
                    meetingHolder.meetOk.setVisibility(View.VISIBLE);
                    // Example: attach status 0 with meetingStatuses holding 1 for this id gives
                    // attachMeetingStatus 1, so the button is dimmed to 0.5 and cannot be pressed.
                    if (attachMeetingStatus != 0) { // Если я согласен или отказался -- ждем пока сервер обновит и уберет кнопку
                        meetingHolder.meetOk.setEnabled(false);
                        meetingHolder.meetOk.setAlpha(0.5f);
                    }
                } else if (meetingAttach.getStatus() == 1  // Я уже согласился
                        && message.type == 1) { // Я второй
                    // For status 1 on the user's own meeting message, only an info line remains.
                    // Its text depends on the form: 2 picks the video wording, any other value the
                    // live wording.
                    meetingHolder.meetInfo.setText(currentMyMeetingForm == 2 ? R.string.str_meeting_you_agreed_video : R.string.str_meeting_you_agreed_live);
                    meetingHolder.meetInfo.setVisibility(View.VISIBLE);
                    meetingHolder.meetTitle.setVisibility(View.GONE);
                    meetingHolder.meetIcon.setVisibility(View.GONE);
                    meetingHolder.meetMessage.setVisibility(View.GONE);
                    meetingHolder.meetOk.setVisibility(View.GONE);
                } else if (meetingAttach.getStatus() == 1 // Согласился собеседник
                        && message.type == 0) { // Я первый
                    // For status 1 on a message from the partner, the full card stays, and only a
                    // stored local status of 2 dims the button.
                    meetingHolder.meetInfo.setVisibility(View.GONE);
                    meetingHolder.meetTitle.setVisibility(View.VISIBLE);
                    meetingHolder.meetIcon.setVisibility(View.VISIBLE);
                    meetingHolder.meetMessage.setVisibility(View.VISIBLE);
                    meetingHolder.meetOk.setVisibility(View.VISIBLE);
                    if (attachMeetingStatus == 2) { // Если я уже отклонил встречу -- убираем кнопку
                        meetingHolder.meetOk.setEnabled(false);
                        meetingHolder.meetOk.setAlpha(0.5f);
                    }
                } else if (meetingAttach.getStatus() == 2 // Я отправил другое предложение
                        && message.type == 1) { // Я второй
                    meetingHolder.meetInfo.setText(currentMyMeetingForm == 2 ? R.string.str_meeting_you_agreed_video : R.string.str_meeting_you_agreed_live);
                    meetingHolder.meetInfo.setVisibility(View.VISIBLE);
                    meetingHolder.meetTitle.setVisibility(View.GONE);
                    meetingHolder.meetIcon.setVisibility(View.GONE);
                    meetingHolder.meetMessage.setVisibility(View.GONE);
                    meetingHolder.meetOk.setVisibility(View.GONE);
                } else if (meetingAttach.getStatus() == 2 // Я отправил другое предложение
                        && message.type == 0) { // Я первый
                    // For status 2 on the partner's message, the info line is formatted with the
                    // partner's name, and the rest of the card is hidden.
                    meetingHolder.meetInfo.setText(mContext.getString(currentMyMeetingForm == 2 ? R.string.str_meeting_man_agreed_video : R.string.str_meeting_man_agreed_live, otherUser.getName()));
                    meetingHolder.meetInfo.setVisibility(View.VISIBLE);
                    meetingHolder.meetTitle.setVisibility(View.GONE);
                    meetingHolder.meetIcon.setVisibility(View.GONE);
                    meetingHolder.meetMessage.setVisibility(View.GONE);
                    meetingHolder.meetOk.setVisibility(View.GONE);
                }
                // Resolves a drawable named meeting_icon_ followed by the meeting type, looked up
                // in the package named by R.string.package_name_for_resources. A missing name
                // makes getIdentifier return 0.
                meetingHolder.meetIcon.setImageResource(mContext.getResources().getIdentifier(
                        "meeting_icon_" + currentMyMeetingType, "drawable", mContext.getResources().getString(R.string.package_name_for_resources)));
                // Array of meeting subjects indexed directly by meeting type. The type must
                // therefore be a valid index into this array, or the next lookup throws.
                String[] meetingsSubjects = mContext.getResources().getStringArray(R.array.meeting_data);
                meetingHolder.meetTitle.setText(R.string.str_invite);
                // The button text follows the attach status. Status 0 means the invitation is
                // still open, so it shows the call-request text for video meetings or the
                // place-suggestion text for others. Any other status shows the agree text.
                if (meetingAttach.getStatus() == 0)
                    if (currentMyMeetingForm == 2) meetingHolder.meetOkTitle.setText(R.string.str_request_call);
                    else meetingHolder.meetOkTitle.setText(R.string.str_suggest_place);
                else meetingHolder.meetOkTitle.setText(R.string.str_meeting_agree);

                // Заголовок о встрече
                String meetingStringType = meetingsSubjects[currentMyMeetingType];
                // A type-specific string resource, if one exists, replaces the subject taken from
                // the array. getIdentifier returns 0 when the resource is missing, which the check
                // below relies on.
                int meetingStringTypeForMeetingId = mContext.getResources().getIdentifier("str_meeting_type_" + currentMyMeetingType + "_for_meeting", "string", mContext.getResources().getString(R.string.package_name_for_resources));
                if (meetingStringTypeForMeetingId > 0)
                    meetingStringType = mContext.getString(meetingStringTypeForMeetingId);
                // Form 2 chooses the video invitation text and camera icon. Any other form chooses
                // the in-person text and pin icon. The subject is lowercased before being inserted
                // into the sentence.
                if (currentMyMeetingForm == 2) {  // Видеовстреча
                    meetingHolder.meetMessage.setText(
                            LPApplication.getInstance().getString(R.string.str_profile_want_to_meet_user_video,
                                    meetingStringType.toLowerCase()));
                    meetingHolder.meetOkIcon.setImageResource(R.drawable.ic_cam);
                } else {  // Оффлайн-встреча
                    meetingHolder.meetMessage.setText(
                            LPApplication.getInstance().getString(R.string.str_profile_want_to_meet_user_live,
                                    meetingStringType.toLowerCase()));
                    meetingHolder.meetOkIcon.setImageResource(R.drawable.ic_pin);
                }

                // A final copy is needed so the anonymous click listener can capture the form
                // value computed above.
                final int finalCurrentMyMeetingForm = currentMyMeetingForm;
                meetingHolder.meetOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the attach's own status, not the locally overridden one, together
                        // with the meeting id and form.
                        onClickListener.onAgreeClick(meetingAttach.getId(), meetingAttach.getStatus(), finalCurrentMyMeetingForm);
                    }
                });
            } else {  // Встреча не текущая
                meetingHolder.meetInfo.setVisibility(View.GONE);
                meetingHolder.meetTitle.setVisibility(View.GONE);
                meetingHolder.meetIcon.setVisibility(View.GONE);
                meetingHolder.meetMessage.setVisibility(View.GONE);
                meetingHolder.meetOk.setVisibility(View.GONE);
            }

            // Records the bound message on the holder. The meeting path never reads it back, so
            // meeting views are rebound on every call.
            meetingHolder.chatMessage = message;
            return meetingView;
        }
    }

    /**
     * Вьюха для обычного сообщения
     *
     * @param chatMessage
     * @param layout
     * @param abstractUser
     * @param position
     */
    private View initView(final ChatMessage chatMessage, final int layout, View convertView, ViewGroup parent, final AbstractUser abstractUser, int position) {

        int count = getCount();
        int index = position >= count ? count : position;
        synchronized (messagesHashMap) {
            final View myView;
            Holder holder = null;
            // Reuse requires both the Holder type and the same layout id, because normal and
            // restricted layouts differ in their child views and buttons.
            if (convertView != null && convertView.getTag() instanceof Holder
                    && ((Holder) convertView.getTag()).layout == layout) {  // Не создаем новый объект, используем уже созданный
                myView = convertView;
                holder = (Holder) convertView.getTag();
            } else { // Создаем новый объект
                myView = mInflater.inflate(layout, parent, false);
                holder = new Holder();
                holder.layout = layout;
                // Both the own and the partner layouts use these same view ids, so one Holder type
                // serves all four row layouts.
                holder.time = (TextView) myView.findViewById(R.id.view_row_chat_me_tv_time);
                holder.timeShort = (TextView) myView.findViewById(R.id.view_row_chat_time);
                holder.message = (TextView) myView.findViewById(R.id.view_row_chat_me_tv_message);
                holder.submessage = (TextView) myView.findViewById(R.id.view_row_chat_me_tv_submessage);
                holder.messageContainer = (ViewGroup) myView.findViewById(R.id.message_bubble_container);
                holder.readStatusIcon = (ImageView) myView.findViewById(R.id.is_readed_status);
                holder.notReadStatusIcon = (ImageView) myView.findViewById(R.id.is_not_readed_status);
                myView.setTag(holder);
            }

            final Holder finalHolder = holder;

            // Skips all rebinding when the holder already shows an equal message, so a row changes
            // only after the message stops being equal to the snapshot taken at the end of the
            // last bind.
            if (finalHolder.chatMessage == null || !finalHolder.chatMessage.equals(chatMessage)) { // Обновляем только новенькое

                // Re-attaches the holder and restores full opacity, since a recycled view may have
                // been made semi-transparent elsewhere.
                myView.setTag(holder);
                myView.setAlpha(1.0f);

                // Красим время
                String fullDateTime = chatMessage.getRelativeTime(mContext);
                // The relative time string may contain HTML markup, so it is rendered through
                // Html.fromHtml for the full label.
                finalHolder.time.setText(Html.fromHtml(fullDateTime));
                finalHolder.time.setVisibility(View.VISIBLE);
                // The short label keeps the text after the first comma. For example, "Yesterday,
                // 14:05" gives "14:05". With no comma, indexOf gives -1, so the whole string is
                // used.
                String shortDateTime = fullDateTime.substring(fullDateTime.indexOf(",") + 1).trim();
                finalHolder.timeShort.setText(shortDateTime);
                // The background is reset to the same nine-patch on every rebind, clearing any
                // transparency or tint a recycled row picked up from an earlier message.
                finalHolder.messageContainer.setBackgroundResource(R.drawable.nine_patch_2);
                
                // Цвет фона
                Drawable bg = DrawableCompat.wrap(finalHolder.messageContainer.getBackground());
                DrawableCompat.setTintList(bg, null);
                // For partner messages the local isRead field is set to 0, and the bubble ends up
                // with a transparent background whatever tint was applied just before.
                if (chatMessage.type == 0) { // Cообщения собеседника
                    chatMessage.isRead = 0;
                    if (otherUser.isFakeUser) {
                        if (otherUser.fakeType == -1000)
                            DrawableCompat.setTint(bg, LPApplication.getInstance().getResources().getColor(R.color.chat_winked_color));
                    }
                    finalHolder.messageContainer.setBackgroundResource(android.R.color.transparent);
                }
                // Сообщения пользователя
                if (chatMessage.type == 1) {
                    // Меняем статус
                    finalHolder.readStatusIcon.setVisibility(chatMessage.isRead == 1 ? View.GONE : View.VISIBLE);
                    finalHolder.notReadStatusIcon.setVisibility(chatMessage.isRead == 1 ? View.VISIBLE : View.GONE);

                    // Own bubbles take the app's user-type color. A message to a fake partner that
                    // is not yet sent is then recolored with the unsent color.
                    DrawableCompat.setTint(bg, LPApplication.getInstance().getUserTypeColor());
                    if (otherUser.isFakeUser && !chatMessage.sent) {
                        DrawableCompat.setTint(bg, LPApplication.getInstance().getResources().getColor(R.color.chat_unsended_color));
                    }
                    // Call messages show neither read icon, whatever their read value.
                    if (chatMessage.isCallMessage()) { // Видеозвонок
                        finalHolder.readStatusIcon.setVisibility(View.GONE);
                        finalHolder.notReadStatusIcon.setVisibility(View.GONE);
                    }
                }

                // Время
                if (index > 0) { // Checking previous message
                    // chatMessage.time is a string of seconds, converted to milliseconds for
                    // Calendar.
                    calendar.setTimeInMillis(Long.valueOf(chatMessage.time) * 1000);
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    int year = calendar.get(Calendar.YEAR);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    ChatMessage lastChatMessage = getItem(index - 1);
                    calendar.setTimeInMillis(Long.valueOf(lastChatMessage.time) * 1000);
                    int lastDay = calendar.get(Calendar.DAY_OF_YEAR);
                    int lastYear = calendar.get(Calendar.YEAR);
                    int lastHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int lastMinute = calendar.get(Calendar.MINUTE);
                    // The full time is hidden when both messages share year, day of year and hour
                    // and the minute difference is below 15. For example, 10:02 after 10:14 in the
                    // same hour gives -12, and 10:14 after 10:02 gives 12, so both hide it. 10:20
                    // after 10:02 gives 18 and keeps it shown.
                    if (year == lastYear && day == lastDay && hour == lastHour && (minute - lastMinute) < 15) {
                        finalHolder.time.setVisibility(View.GONE);
                    }
                }

                // The layout's first two children are fixed. Anything after them was added as an
                // attachment by an earlier bind and is removed, so recycled rows do not pile up
                // old attachments.
                if (finalHolder.messageContainer.getChildCount() > 2) {
                    finalHolder.messageContainer.removeViews(2, finalHolder.messageContainer.getChildCount() - 2);
                }

                String text = chatMessage.message;
                finalHolder.message.setVisibility(View.VISIBLE);
                // charSequence holds the plain text. When the partner is a special user, the text
                // is parsed as HTML at the end instead.
                CharSequence charSequence = text;
                // Аттачи
                if (chatMessage.attachList.size() > 0) {

                    for (AbstractAttach attach : chatMessage.attachList) {

                        // Attachment types 6 and 9 add nothing to the bubble here.
                        if (attach.attachType == 6 || attach.attachType == 9) continue;

                        // Type 4, the geo-chat invite, is inflated from its own layout in the else
                        // branch. Every other type gets an ImageView.
                        if (attach.attachType != 4) {
                            // Создаем вьюху для аттача
                            // Определеяем ее размеры
                            ImageView attachView = new ImageView(mContext);
                            int photoSizeX = photoSizePx;
                            int photoSizeY = photoSizePx;

                            // Задаем целевые размеры
                            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            attachView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // Sticker size is the stored width and height multiplied by
                            // StickerSet.getDensity(). For example, 64×64 at density 3 gives
                            // 192×192 pixels. A sticker missing from LPApplication.stickerMap is
                            // skipped entirely and never added.
                            if (attach.attachType == 3) { // Stickers
                                int stickerId =((StickerAttach)attach).getStickerID();
                                if(LPApplication.stickerMap != null && LPApplication.stickerMap.containsKey(stickerId)) {
                                    photoSizeX = LPApplication.stickerMap.get(stickerId).width * StickerSet.getDensity();
                                    photoSizeY = LPApplication.stickerMap.get(stickerId).height * StickerSet.getDensity();
                                    imageParam.width = photoSizeX;
                                    imageParam.height = photoSizeY;
                                }
                                else continue;
                            } else if (attach.attachType == 7) { // Geo
                                // Geo previews are half as tall as they are wide. For example,
                                // photoSizePx 300 gives 300×150.
                                photoSizeX = photoSizePx;
                                photoSizeY = photoSizePx / 2;
                                imageParam.width = photoSizeX;
                                imageParam.height = photoSizeY;
                            } else {
                                imageParam.width = photoSizePx;
                                imageParam.height = photoSizePx;
                            }
                            attachView.setLayoutParams(imageParam);
                            // Any attachment except a gift (type 1) removes the bubble background
                            // and padding, so the image stands on its own.
                            if(attach.attachType != 1) { // Устанавливаем прозрачность для все аттачей кроме подарков
                                finalHolder.messageContainer.setBackgroundResource(android.R.color.transparent);
                                finalHolder.messageContainer.setPadding(0,0,0,0);
                            }

                            // Округленные края
                            if (attach.attachType == 2 &&
                                    (chatMessage.type == 1 && myMessageMask == null
                                            || chatMessage.type == 0 && otherMessageMask == null)) {
                                NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) LPApplication.getInstance().getResources().
                                        getDrawable(chatMessage.type == 0 ? R.drawable.nine_patch : R.drawable.nine_patch_2);
                                // The nine-patch is stretched over the full target size before
                                // being drawn into an ARGB_8888 bitmap of the same size, which
                                // then serves as the rounding mask.
                                ninePatchDrawable.setBounds(new Rect(0,0, photoSizeX, photoSizeY));
                                try{
                                    Bitmap bitmap = Bitmap.createBitmap(photoSizeX, photoSizeY, Bitmap.Config.ARGB_8888);
                                    ninePatchDrawable.draw(new Canvas(bitmap));
                                    if (chatMessage.type == 1)
                                        myMessageMask = bitmap;
                                    else
                                        otherMessageMask = bitmap;
                                }
                                catch (java.lang.OutOfMemoryError oome){
                                    System.gc();

                                }
                            }

                            // Tapping an image opens a photo viewer over every image attachment in
                            // the chat. Clicks go through only while the host fragment allows item
                            // clicks.
                            if (attach instanceof ImageAttach) {
                                final String mediaUrl = attach.getMediaURL();
                                final String chatMessageTime = chatMessage.time;
                                attachView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (UserHomeActivity.fragment.isAllowItemClick()) {
                                            final ViewUserAlbumsPhotoFragment viewUserAlbumsPhotoFragment = new ViewUserAlbumsPhotoFragment();
                                            viewUserAlbumsPhotoFragment.setUser(otherUser);
                                            Album album = new Album(false);
                                            int currentAlbumPosition = -1;
                                            // Walks all rows in position order and adds one Photo
                                            // per image attachment. Photo id, intim and state are
                                            // all set to 0, and only the URL comes from the
                                            // attachment.
                                            for (int i = 0; i < getCount(); i++) { // Перебираем все сообщения
                                                ChatMessage iteratorChatMessage = getItem(i);
                                                if (iteratorChatMessage != null) { // Непустое сообщение
                                                    if (iteratorChatMessage.attachList.size() > 0) {
                                                        for (AbstractAttach iteratorAttach : iteratorChatMessage.attachList) {
                                                            if (iteratorAttach instanceof ImageAttach) { // Проверяем последовательно все аттачи -- если какой то изображение -- добавляем в лист фотографий
                                                                Photo photo = new Photo();
                                                                photo.id = 0;
                                                                photo.intim = 0;
                                                                photo.state = 0;
                                                                photo.setUrl(iteratorAttach.getMediaURL());
                                                                album.photos.add(photo);
                                                                // The tapped photo is found by matching both the
                                                                // message time and the media URL. If nothing
                                                                // matches, the position stays -1.
                                                                if (chatMessageTime.equals(iteratorChatMessage.time) && mediaUrl.equals(iteratorAttach.getMediaURL()))
                                                                    currentAlbumPosition = album.photos.size() - 1;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            viewUserAlbumsPhotoFragment.setUserAlbum(album);
                                            viewUserAlbumsPhotoFragment.setCurrentPosInAlbum(currentAlbumPosition);
                                            UserHomeActivity.addFragment(viewUserAlbumsPhotoFragment, "ru.zendavex.ui.ViewUserAlbumsPhotoFragment", false);
                                            // Item clicks are switched off after opening so
                                            // repeated taps cannot stack fragments. They stay off
                                            // until another part of the app turns them on again.
                                            UserHomeActivity.fragment.setAllowItemClick(false);
                                        }
                                    }
                                });
                            } else if (attach instanceof GeoAttach) {
                                final String mediaUrl = attach.getMediaURL();
                                final String chatMessageTime = chatMessage.time;
                                attachView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        if (UserHomeActivity.fragment.isAllowItemClick()) {
                                            // Opens a map fragment at the attachment's latitude
                                            // and longitude, guarded by the same item-click flag
                                            // as images.
                                            MapFragment mapFragment = MapFragment.getInstance(((GeoAttach) attach).getLat(),
                                                    ((GeoAttach) attach).getLon());
                                            UserHomeActivity.showFragment(mapFragment, "ru.zendavex.ui.dialog.MapFragment");
                                            UserHomeActivity.fragment.setAllowItemClick(false);
                                        }
                                    }
                                });
                            }

                            finalHolder.messageContainer.addView(attachView);

                            // Если есть подарок в аттаче
                            if (attach.attachType == 1) {
                                // For a gift, the gift comment replaces the message text. An empty
                                // comment hides the text view instead of showing a blank line.
                                text = ((GiftAttach)attach).getGiftComment();
                                charSequence = text;
                                if (text.isEmpty())
                                    finalHolder.message.setVisibility(View.GONE);
                            }

                            // The placeholder shown while loading is the gift stub for type 1, the
                            // map placeholder for type 7 and the photo stub for all other types.
                            int stubResource = attach.attachType == 1 ? R.drawable.img_attach_gift_stub : R.drawable.img_attach_photo_stub;
                            if (attach.attachType == 7)
                                stubResource = R.drawable.map_attach_placeholder;

                            // Грузим картинку с закругленным краем
                            ImageLoaderHelper.getInstance().loadCustomMaskedImage(
                                    attach.getMediaURL(), attachView,
                                    stubResource, true,
                                    photoSizeX, photoSizeY,
                                    attach.attachType != 3 ? chatMessage.type == 0 ? otherMessageMask : myMessageMask : null,
                                    0, null, false);
                        } else { // 4 тип - приглашение присоединиться к гео-чату, по дизайну отличается от обычного аттача
                            LayoutInflater mInflater = LayoutInflater.from(LPApplication.getInstance());

                            // The invite layout depends on direction. Only an incoming invite gets
                            // an avatar and a working accept button.
                            View geoInvitedView = mInflater.inflate(chatMessage.type == 0 ? R.layout.view_chat_gc_invite_other_user :
                                            R.layout.view_chat_gc_invite_me,
                                    finalHolder.messageContainer, false);
                            final Button acceptInvite = (Button)geoInvitedView.findViewById(R.id.btn_accept_invite_request);
                            ImageView avatar = (ImageView)geoInvitedView.findViewById(R.id.inviteChatAvatar);
                            final GeoChatInviteAttach geoChatInviteAttach = ((GeoChatInviteAttach)attach);
                            if (chatMessage.type == 0) {
                                if (geoChatInviteAttach.getMediaURL() != null && !geoChatInviteAttach.getMediaURL().isEmpty()) {
                                    ImageLoaderHelper.getInstance().loadCircleImage(
                                            LPApplication.replaceFromEnd(geoChatInviteAttach.getMediaURL(), "@", "m_") ,avatar,
                                            0,
                                            null, true,
                                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
                                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_invite_user_avatar),
                                            null, 300,
                                            null);
                                    avatar.setBackgroundResource(0);
                                } else if (geoChatInviteAttach.getGeoChatUserId() >= 0) {
                                    avatar.setVisibility(View.VISIBLE);
                                    avatar.setImageResource(mContext.getResources().getIdentifier(
                                            "geo_chat_" + GeoChatMessage.getIconResourceId(geoChatInviteAttach.getGeoChatUserId()),
                                            "drawable",
                                            mContext.getResources().getString(R.string.package_name_for_resources)));
                                    // mutate() gives this view its own drawable state, so setting
                                    // the color does not recolor other views that use
                                    // round_background.
                                    avatar.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_background).mutate());
                                    GradientDrawable background = (GradientDrawable)avatar.getBackground();
                                    background.setColor(GeoChatMessage.getIconColor(geoChatInviteAttach.getGeoChatUserId()));
                                } else {
                                    avatar.setVisibility(View.GONE);
                                }
                            } else {
                                avatar.setVisibility(View.GONE);
                            }

                            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The invite card is given a fixed width of 240 dp, converted to
                            // pixels.
                            imageParam.width = LPApplication.getInstance().convertDPtoPX(240);
                            TextView chatName = (TextView)geoInvitedView.findViewById(R.id.invited_chat_name);
                            View container = geoInvitedView.findViewById(R.id.inviteChatContainer);
                            container.setLayoutParams(imageParam);

                            chatName.setText(geoChatInviteAttach.getChatTitle());
                            finalHolder.messageContainer.addView(geoInvitedView);
                            // The invite card replaces the text, so the message text view is
                            // hidden for type 4.
                            finalHolder.message.setVisibility(View.GONE);
                            if (chatMessage.type == 0) {
                                // Clearing the transformation method shows the button text exactly
                                // as set, without the automatic all-caps transformation.
                                acceptInvite.setTransformationMethod(null);
                                acceptInvite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (UserHomeActivity.fragment.isAllowItemClick()) {
                                            // The button and item clicks are disabled before the
                                            // request starts, so a second tap cannot send a second
                                            // registration while one is running.
                                            acceptInvite.setEnabled(false);
                                            UserHomeActivity.fragment.setAllowItemClick(false);
                                            new LPAsyncTask<Void, Void, LPResponse>(null) {
                                                @Override
                                                protected LPResponse doInBackground(Void... params) {
                                                    // Registers in the invited geo chat off the UI
                                                    // thread, using the invite's chat id and its cs
                                                    // value.
                                                    return LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(
                                                            geoChatInviteAttach.getInvitToGeoChatId(),
                                                            geoChatInviteAttach.getCs()
                                                    );
                                                }

                                                @Override
                                                protected void onPostExecute(LPResponse responce) {
                                                    super.onPostExecute(responce);
                                                    Log.v("TEST", "result:" + responce.jsResponse);
                                                    // A successful response, or one with errno 4, opens
                                                    // the geo chat in mode 2 with the invited chat id.
                                                    // Any other response shows the error text and turns
                                                    // the button and item clicks back on.
                                                    if (responce.ok ||
                                                            responce.errno == 4) {
                                                        LPApplication.sendGoogleAnalyticsEvent("event",
                                                                "application",
                                                                "accept_gc_invite_from_messages", null);
                                                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                GeoChatFragment geoChatFragment = new GeoChatFragment();
                                                                geoChatFragment.setMode(2);
                                                                geoChatFragment.chatIdToOpen = geoChatInviteAttach.getInvitToGeoChatId();
                                                                UserHomeActivity.addFragment(geoChatFragment, "ru.zendavex.ui.GeoChatFragment.my", false);
                                                                geoChatFragment.setAllowItemClick(false);
                                                            }
                                                        });
                                                    } else {
                                                        LPApplication.getInstance().showToast(responce.strErr.toString(), Toast.LENGTH_LONG);
                                                        acceptInvite.setEnabled(true);
                                                        UserHomeActivity.fragment.setAllowItemClick(true);
                                                    }
                                                }
                                            }.executeInThreadPool();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // Special partners' text is parsed as HTML. Everyone else's text, or a gift
                // comment, is shown as is.
                finalHolder.message.setText(otherUser.isSpecialUser() ? Html.fromHtml(text) : charSequence);
                finalHolder.submessage.setVisibility(View.GONE);
                // Compound drawables are cleared first, since only call messages set an icon and a
                // recycled view may still carry one.
                finalHolder.message.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                if (chatMessage.isHelloMessage()) {
                    int helloMsgStringId = R.string.str_hello_message_classy;
                    // msgType 0 to 3 pick the four greeting strings. Any other value keeps the
                    // default classy string set above.
                    switch (chatMessage.getHelloAttach().getMsgType()){
                        case 0:
                            helloMsgStringId = R.string.str_hello_message_classy;
                            break;
                        case 1:

                            helloMsgStringId = R.string.str_hello_message_fancy;
                            break;
                        case 2:
                            helloMsgStringId = R.string.str_hello_message_whats_up;
                            break;
                        case 3:

                            helloMsgStringId = R.string.str_hello_message_cute;
                            break;
                    }
                    finalHolder.message.setText(helloMsgStringId);
                }
                else if (chatMessage.isCallMessage()) { // Видеозвонок
                    if(chatMessage.type == 0) {  // Я вызываемый
                        // An incoming call with length 0 is shown as missed. Any other incoming
                        // call shows the incoming text, and its duration line is visible.
                        if (chatMessage.getCallLength() == 0) {
                            finalHolder.message.setText(R.string.str_videocall_missed_call);
                            finalHolder.message.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_message_missed_call, 0, 0, 0);
                        }
                        else {
                            finalHolder.message.setText(R.string.str_videocall_incoming_call);
                            finalHolder.message.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_message_outgoing_call, 0, 0, 0);
                            finalHolder.submessage.setVisibility(View.VISIBLE);
                        }
                    } else { // Я вызывающий
                        finalHolder.message.setText(R.string.str_videocall_outcomming_call);
                        finalHolder.message.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_message_outgoing_call, 0, 0, 0);
                        // Outgoing calls show the duration line only when the length is positive.
                        if (chatMessage.getCallLength() > 0)
                            finalHolder.submessage.setVisibility(View.VISIBLE);
                    }
                    // The length is in seconds and is split into minutes and seconds. For example,
                    // 125 gives 2 and 5.
                    long minutes = chatMessage.getCallLength() / 60;
                    long seconds = chatMessage.getCallLength() % 60;
                    finalHolder.submessage.setText(LPApplication.getInstance().getString(R.string.str_videocall_call_length, minutes, seconds));
                }

                if (chatMessage.showRestrictions) {
                    // Analytics parameters are attached to each purchase request. A fake partner
                    // adds winked=1 when fakeType is -1000, and otherwise fake set to its
                    // fakeType.
                    final ArrayList<BasicNameValuePair> statParams = new ArrayList<>();
                    statParams.add(new BasicNameValuePair("origin", "usermessages"));
                    statParams.add(new BasicNameValuePair("login", otherUser.login));
                    statParams.add(new BasicNameValuePair("event", "purchase"));
                    statParams.add(new BasicNameValuePair("track", otherUser.track));
                    if (otherUser.isFakeUser) {
                        if (otherUser.fakeType == -1000)  // Лайк
                            statParams.add(new BasicNameValuePair("winked", "1"));
                        else   // Фейковый пользователь
                            statParams.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
                    }

                    // On the user's own restricted message, the premium button starts an "elite"
                    // purchase, logs an event and reports the pay source.
                    if (chatMessage.type == 1) { // Мои сообщения
                        View buyVipButton = myView.findViewById(R.id.str_chat_need_premium_get_btn);
                        buyVipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                LPApplication.sendFireBaseEvent("message_block_try", null);
                                if (otherUser.isFakeUser) {
                                    // Fake partners get a bot notification with code "10" for
                                    // fakeType -1000 and "6" for any other type. Real partners get
                                    // the premium-after-message pay source instead.
                                    LPApplication.getInstance().getAccountService().sendBotServerNotify(PaySource.PREMIUM_AFTER_ANSWER_TO_BOT,
                                            otherUser.login, otherUser.fakeType == -1000 ? "10" : "6");
                                } else {
                                    LPApplication.getInstance().getAccountService().sendPaySource(PaySource.PREMIUM_AFTER_SEND_MESSAGE);
                                }
                            }
                        });

                        // The free, ad-supported option is considered only outside the Dom2 app
                        // and for real partners. It needs a live home activity, permission from
                        // remote config for the user's star status and a ready interstitial ad.
                        // Otherwise the button is hidden.
                        if (!LPApplication.getInstance().isThisDom2App() && !otherUser.isFakeUser) {
                            Button btnBuyForFree = (Button)myView.findViewById(R.id.str_chat_need_premium_get_for_free_btn);
                            if (UserHomeActivity.getInstance() != null) {
                                FireBaseRemoteConfigHelper.getInstance();
                                if (FireBaseRemoteConfigHelper.canShowMessengerAd(LPApplication.getInstance().getAccountService().getUser().isStar)
                                        && UserHomeActivity.getInstance().isAppodealInterstitialAdReady) {
                                    Log.v("TEST", "Appodeal ready to show");
                                    btnBuyForFree.setActivated(true);
                                    btnBuyForFree.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Tapping only stores this message on the home
                                            // activity as the ad-supported message. Nothing else
                                            // happens in this handler.
                                            UserHomeActivity.getInstance().adSupportedMessage = chatMessage;
                                        }
                                    });
                                } else {
                                    btnBuyForFree.setActivated(false);
                                    btnBuyForFree.setVisibility(View.GONE);
                                }
                            } else {
                                btnBuyForFree.setActivated(false);
                                btnBuyForFree.setVisibility(View.GONE);
                            }
                        }

                        // Sent each time a restricted own message is rebound, with
                        // "message_block_reply" when the chat has more than one message and
                        // "message_block_first_try" otherwise.
                        LPApplication.sendFireBaseEvent(getCount() > 1 ?
                                "message_block_reply" :
                                "message_block_first_try",
                                null);

                        // Server-supplied restriction text replaces the layout's default only when
                        // present.
                        if (chatMessage.restrictionsText != null) {
                            TextView tv = (TextView) myView.findViewById(R.id.restriction_text);
                            tv.setText(chatMessage.restrictionsText);
                        }
                        // For fake partners the free button is hidden again here, whatever the
                        // earlier branch did.
                        if (otherUser.isFakeUser) {
                            Button btnBuyForFree = (Button)myView.findViewById(R.id.str_chat_need_premium_get_for_free_btn);
                            btnBuyForFree.setVisibility(View.GONE);
                        }
                    }
                    else { // Входящие сообщения
                        // Incoming restricted messages show the restriction sentence with the
                        // sender's name. Both buttons below trigger the same purchase, event and
                        // pay-source calls.
                        TextView tv = (TextView)myView.findViewById(R.id.str_chat_write_restriction_view);
                        tv.setText(LPApplication.getInstance().getString(R.string.str_chat_write_restriction, abstractUser.getName()));
                        myView.findViewById(R.id.str_chat_write_restriction_unblock_chat_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                LPApplication.sendFireBaseEvent("message_block_try", null);
                                if (otherUser.isFakeUser) {
                                    LPApplication.getInstance().getAccountService().sendBotServerNotify(PaySource.PREMIUM_AFTER_ANSWER_TO_BOT,
                                            otherUser.login, otherUser.fakeType == -1000 ? "10" : "6");
                                } else {
                                    LPApplication.getInstance().getAccountService().sendPaySource(PaySource.PREMIUM_AFTER_SEND_MESSAGE);
                                }
                            }
                        });
                        myView.findViewById(R.id.str_chat_write_restriction_get_vip_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
                                LPApplication.sendFireBaseEvent("message_block_try", null);
                                if (otherUser.isFakeUser) {
                                    LPApplication.getInstance().getAccountService().sendBotServerNotify(PaySource.PREMIUM_AFTER_ANSWER_TO_BOT,
                                            otherUser.login, otherUser.fakeType == -1000 ? "10" : "6");
                                } else {
                                    LPApplication.getInstance().getAccountService().sendPaySource(PaySource.PREMIUM_AFTER_SEND_MESSAGE);
                                }
                            }
                        });

                    }
                }
            }
            // Stores a snapshot of the bound message as the value compared at the start of the
            // next bind of this view.
            finalHolder.chatMessage = chatMessage.copy();
            return myView;
        }
    }

    /**
     * Removes one message and rebuilds the sorted index under the lock. The list is not notified
     * here, so the caller must call notifyDataSetChanged before the change shows.
     */
    public void removeItem(long messageId) {
        synchronized (messagesHashMap) {
            messagesHashMap.remove(messageId);
            messagesMapIndex.clear();
            messagesMapIndex.addAll(messagesHashMap.keySet());
            Collections.sort(messagesMapIndex);
        }
    }

    @Override
    public int addData(Collection<? extends ChatMessage> collection) {
        // A null collection changes nothing and returns 0. Any other input returns its full size,
        // even when no message was new.
        if (collection == null) return 0;
        // The collection is copied to an array before locking, so later changes to the caller's
        // collection do not affect the loop.
        ChatMessage[] arrayChatMessages = collection.toArray(new ChatMessage[0]);
        synchronized (messagesHashMap) {
            //Кладем все сообщения в мап
            boolean needUpdate = false;
            for (int i = 0; i < arrayChatMessages.length; i++) {
                if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, arrayChatMessages[i], meetingStatuses))
                    needUpdate = true;
            }
            if (needUpdate) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
                clearRestrictions();
            }
        }

        // Called after the lock is released, whether or not anything changed.
        notifyDataSetChanged();
        return collection.size();
    }

    // Check if we have same messages
    public int checkMessagesToAdd(Collection<? extends ChatMessage> collection) {
        addedMessagesCount = 0;
        if (collection == null) return 0;
        ChatMessage[] arrayChatMessages = collection.toArray(new ChatMessage[0]);

        synchronized (messagesHashMap) {
            addedMessagesCount = 0;
            for (int i = 0; i < arrayChatMessages.length; i++)
                if (!messagesHashMap.containsKey(arrayChatMessages[i].muid))  // Новое
                    addedMessagesCount++;
        }

        return addedMessagesCount;
    }


    /**
     * Returns a new list of the map's values in HashMap order, not sorted by key, so changes to
     * the list do not touch the map.
     */
    public ArrayList<ChatMessage> getData() {
        synchronized (messagesHashMap) {
            return new ArrayList<ChatMessage>(messagesHashMap.values());
        }
    }

    /**
     * Adds one message. Only when the map actually changed does it rebuild the index, advance both
     * MessagesManager counters by one, clear restrictions and refresh the list, all inside the
     * lock.
     */
    public void addMessage(ChatMessage message) {
        synchronized (messagesHashMap) {
            boolean needUpdate = ChatMessageHelper.putChatMessageToMap(messagesHashMap, message, meetingStatuses);
            if (needUpdate) {
                messagesMapIndex.clear();
                messagesMapIndex.addAll(messagesHashMap.keySet());
                Collections.sort(messagesMapIndex);
                messagesManager.currentMessagesNumber++;
                messagesManager.currentDBOffset++;
                clearRestrictions();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Очищаем ограничения на чтение от всех сообщений кроме последнего
     */
    public void clearRestrictions(){
        if (otherUser != null && otherUser.isFakeUser) { // Фейковый пользователь
            // Needs the map lock held by the caller, as addData and addMessage do, because it
            // reads both the index and the map.
            if (messagesMapIndex.size() > 1)
                for (int i = messagesMapIndex.size() - 2; i >= 0; i--) { // -2 потому что оставляем только одно сообщение
                    ChatMessage chatMessage = messagesHashMap.get(messagesMapIndex.get(i));
                    chatMessage.showRestrictions = false;
                    chatMessage.restrictionsText = null;
                    chatMessage.save();
                }
        }
    }

    /**
     * Обновляем мои сообщения, которые не новее заданной метки
     *
     * @param timestamp - метка времени.
     */
    public void updateIsReaded(long timestamp) {
        synchronized (messagesHashMap) {
            Collection<ChatMessage> values = messagesHashMap.values();
            for (ChatMessage chatMessage : values) {
                if (chatMessage.type == 1 && chatMessage.timestamp <= timestamp) { // Мои сообщения
                    chatMessage.isRead = 0;
                    if (chatMessage.getId() == null) {
                        chatMessage.otherUser = otherUser;
                    }
                    chatMessage.save();
                }
            }
        }
    }

    /**
     * Обновляем статус ограничений чтения в базе
     */
    public void updateShowRestrictions(boolean allowShow) {
        synchronized (messagesHashMap) {
            Collection<ChatMessage> values = messagesHashMap.values();
            for (ChatMessage chatMessage : values) {
                chatMessage.showRestrictions = allowShow;
                chatMessage.save();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The result is 0, 1 or 2 (the meeting card CurrentChatFragment adds) to fit the three view
        // types declared below.
        return getItem(position).type;
    }

    @Override
    public int getCount() {
        synchronized (messagesHashMap) {
            // The count is the map's size. It matches the index only while every change to the map
            // goes through a method that rebuilds the index.
            return messagesHashMap.size();
        }
    }

    @Override
    public ChatMessage getItem(int position) {
        synchronized (messagesHashMap) {
            // The lock is re-entrant, so the nested getCount call here does not block.
            if (getCount() == 0) {
                return null;
            }
            // Positions past the end map to the message with the largest key. For example, with 5
            // messages, position 7 returns the one at index 4.
            return position >= getCount() ? messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1))
                    : messagesHashMap.get(messagesMapIndex.get(position));
        }
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Cached child views of a regular message row. layout records which layout was inflated, and
     * chatMessage is the snapshot used to skip rebinding.
     */
    private class Holder {
        int layout;
        TextView time;
        ImageView readStatusIcon;
        ImageView notReadStatusIcon;
        TextView timeShort;
        TextView message;
        TextView submessage;
        ViewGroup messageContainer;
        ChatMessage chatMessage;
    }

    /**
     * Cached child views of a meeting card. chatMessage is set on each bind but not read by this
     * adapter.
     */
    private class MeetingHolder {
        TextView meetInfo;
        TextView meetTitle;
        TextView meetOkTitle;
        TextView meetMessage;
        ImageView meetIcon;
        LinearLayout meetOk;
        ImageView meetOkIcon;
        ChatMessage chatMessage;
    }

    /**
     * Callback for the meeting card's action button. It receives the attach id, the attach status
     * and the meeting form, where 2 stands for video.
     */
    public interface OnClickListener {
        void onAgreeClick(int meetingId, int meetingStatus, int meetingForm);
    }
}
