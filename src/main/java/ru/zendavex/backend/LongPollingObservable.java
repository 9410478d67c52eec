/*
 * Each event in an answer is handled in two steps. prepare runs right away on the polling thread,
 * reads and writes ActiveAndroid tables, and builds the data object. Then deliver and the
 * observers run in a Runnable posted to LPApplication.handler. An exception in prepare drops only
 * that event. An exception in deliver is logged, and the observers still get the event. Screens
 * are reached through static fields of UserHomeActivity, so updates affect only what is current
 * when the Runnable runs.
 */
package ru.zendavex.backend;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.activeandroid.sebbia.query.Select;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.json.JSONArray;

import ru.zendavex.app.LPApplication;
import ru.zendavex.bus.NewVideoCallEvent;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.VideoCallData;
import ru.zendavex.data.attach.VideoCallEvent;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Hands the events LongPollingClientService receives to the app. Each event is first stored
 * (messages, geo-chat messages, counters) on the polling thread, then delivered on the main
 * thread: new messages, read marks and restrictions to the open chat and the dialog list,
 * geo-chat counters to the geo-chat list, calls to EventBus as NewVideoCallEvent, counters to the
 * menu badges; and then to every registered Observer with the parsed object.
 */
public class LongPollingObservable {
    private static final String TAG = "LongPollingObservable";

    // типы событий сервера и объект, который получает Observer
    public static final String EVENT_MESSAGE = "message";               // ChatMessage (saved, with otherUser)
    public static final String EVENT_READ = "read";                     // null; "login" read my messages at "time"
    public static final String EVENT_RESTRICT = "restrict";             // null; "login", "block_code"
    public static final String EVENT_GEO_CHAT_MESSAGE = "gcmessage";    // GeoChatMessage, parentGeoChat with fresh counters
    public static final String EVENT_GEO_CHAT_AVATAR = "gcavatar";      // null; "chat_id", "user_id", "avaurl"
    public static final String EVENT_VIDEO_CALL = "videocall";          // NewVideoCallEvent (act 0 incoming, 1 closed)
    public static final String EVENT_COUNTERS = "counters";             // User with the new counters
    public static final String EVENT_MUTUAL = "mutual";                 // OtherUser (saved)
    public static final String EVENT_MEETING = "meeting";               // null; "login", "id", "status"

    /**
     * Receives every event on the main thread after the app's own handling. data is the parsed
     * object named at each EVENT_ constant, or null.
     */
    public interface Observer {
        void onLongPollingEvent(String type, JSONObject event, Object data);
    }

    private final LPApplication app;
    /**
     * Copy-on-write lets observers be added or removed from any thread while a delivery loop walks
     * a snapshot; an observer removed during a delivery still gets that event.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    public LongPollingObservable(LPApplication app) {
        this.app = app;
    }

    public void addObserver(Observer observer) {
        // Duplicates are ignored, so an observer added twice gets each event once and one
        // removeObserver detaches it.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Called by the polling thread with the "events" array of an answer.
     */
    public void onEvents(JSONArray events) {
        for (int i = 0; i < events.length(); i++) {
            // Entries that are not JSON objects are skipped.
            final JSONObject event = events.optJSONObject(i);
            if (event == null) {
                continue;
            }
            // A type that matches no constant falls to the default case in prepare and deliver, so
            // observers still get the event with null data.
            final String type = event.optString("type");
            final Object data;
            try {
                // prepare runs synchronously, so the database writes for one event finish before
                // the next event is read, in array order.
                data = prepare(type, event);
            } catch (Exception e) {
                Log.e(TAG, "event " + event, e);
                continue;
            }
            // Handler posts run in the order they were posted, so screens and observers see events
            // in array order.
            LPApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        deliver(type, event, data);
                    } catch (Exception e) {
                        Log.e(TAG, "event " + event, e);
                    }
                    // Observers run even when deliver threw for this event.
                    for (Observer observer : observers) {
                        observer.onLongPollingEvent(type, event, data);
                    }
                }
            });
        }
    }

    /**
     * The sender as stored locally, refreshed from the event's profile.
     */
    private static OtherUser storeUser(JSONObject prof) {
        // The sender is matched by login; if none is stored, a new OtherUser is filled from the
        // profile.
        OtherUser user = new Select().from(OtherUser.class).where("login = ?", prof.optString("login")).executeSingle();
        if (user == null) {
            user = new OtherUser();
        }
        // The user is saved only when updateUserData reports ok, but it is returned either way.
        if (user.updateUserData(prof).ok) {
            user.saveUser();
        }
        return user;
    }

    /**
     * Storing and parsing, off the main thread.
     */
    private Object prepare(String type, JSONObject event) throws Exception {
        switch (type) {
            case EVENT_MESSAGE: {
                JSONObject msg = event.getJSONObject("msg");
                // A message whose muid is already stored returns null, which deliver ignores; a
                // missing muid is looked up as -1.
                if (new Select().from(ChatMessage.class).where("muid = ?", msg.optLong("muid", -1)).executeSingle() != null) {
                    return null;
                }
                ChatMessage cm = new ChatMessage();
                cm.initLongPolMessage(msg, false);
                cm.mid = cm.muid;
                // The sender is stored before the message is saved, so the saved row can point to
                // it.
                cm.otherUser = storeUser(event.getJSONObject("prof"));
                cm.sent = true;
                cm.save();
                return cm;
            }
            case EVENT_MUTUAL:
                return storeUser(event.getJSONObject("prof"));
            case EVENT_GEO_CHAT_MESSAGE: {
                // счётчики чата приходят вместе с сообщением
                JSONObject counters = event.getJSONObject("chat");
                // The event's chat counters are matched to a stored chat by chat_id.
                GeoChat chat = new Select().from(GeoChat.class).where("chat_id = ?", counters.optLong("chat_id")).executeSingle();
                if (chat == null) {
                    chat = new GeoChat();
                    // A chat built from the event is not saved here, unlike the update branch
                    // below.
                    chat.initGeoChat(counters);
                } else {
                    // Each counter keeps its stored value when the event leaves it out.
                    chat.lastdate = counters.optLong("lastdate", chat.lastdate);
                    chat.unread = counters.optInt("unread", chat.unread);
                    chat.msgtotal = counters.optInt("msgtotal", chat.msgtotal);
                    chat.save();
                }
                GeoChatMessage message = new GeoChatMessage();
                message.initLongPolGeoChatMessage(event.getJSONObject("msg"), chat);
                message.sent = true;
                // The message is saved only when its chat has an id, so a message for a chat that
                // is not yet stored is returned without being saved.
                if (chat.getId() != null) {
                    message.save();
                }
                return message;
            }
            case EVENT_VIDEO_CALL: {
                // The whole event is read by Gson; "prof" and "attach" are optional, and when one
                // is missing the caller or call data is null.
                VideoCallEvent callEvent = new Gson().fromJson(event.toString(), VideoCallEvent.class);
                JSONObject prof = event.optJSONObject("prof");
                OtherUser caller = prof == null ? null : storeUser(prof);
                JSONObject attach = event.optJSONObject("attach");
                VideoCallData data = attach == null ? null : new Gson().fromJson(attach.toString(), VideoCallData.class);
                return new NewVideoCallEvent(callEvent, caller, data);
            }
            case EVENT_COUNTERS: {
                JSONObject counts = event.optJSONObject("counts");
                User user = app.getAccountService().getUser();
                // With no counts or no signed-in user there is nothing to update; deliver skips a
                // null User.
                if (counts == null || user == null) {
                    return null;
                }
                // Each missing counter keeps its value: counts {"newmess":3} sets newMessagesCount
                // to 3 and leaves the other seven counters as they were.
                user.newMessagesCount = counts.optInt("newmess", user.newMessagesCount);
                user.newGeoMessagesCount = counts.optInt("chatmess", user.newGeoMessagesCount);
                user.lookTotalCount = counts.optInt("look_new", user.lookTotalCount);
                user.newLikesCount = counts.optInt("like_new", user.newLikesCount);
                user.iLikeCount = counts.optInt("like_self", user.iLikeCount);
                user.likedMeCount = counts.optInt("like_me", user.likedMeCount);
                user.matchesLikesCount = counts.optInt("mutual", user.matchesLikesCount);
                user.newMatchesLikesCount = counts.optInt("mutual_new", user.newMatchesLikesCount);
                user.save();
                return user;
            }
            default:
                return null;
        }
    }

    private static CurrentChatFragment openChatWith(String login) {
        // Only the current fragment is checked, so a chat that is not in front counts as not open.
        if (UserHomeActivity.fragment instanceof CurrentChatFragment) {
            CurrentChatFragment chat = (CurrentChatFragment) UserHomeActivity.fragment;
            OtherUser other = chat.getOtherUser();
            // Logins are compared ignoring case; an open chat with no other user or no login never
            // matches.
            if (other != null && other.login != null && other.login.equalsIgnoreCase(login)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Main thread: puts the event into the screens that show it.
     */
    private void deliver(String type, JSONObject event, Object data) {
        // home may be null; only the dialog list update needs it.
        UserHomeActivity home = UserHomeActivity.getInstance();
        final String login = event.optString("login");
        switch (type) {
            case EVENT_MESSAGE: {
                // A null here is a duplicate message found in prepare.
                if (data == null) {
                    return;
                }
                ChatMessage cm = (ChatMessage) data;
                CurrentChatFragment chat = openChatWith(login);
                if (chat != null && chat.getCurrentChatAdapter() != null) {
                    chat.getCurrentChatAdapter().addMessage(cm);
                    chat.refresh();
                    chat.scrollToNewMessage();
                    // сообщение прочитано в открытом чате
                    LPApplication.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            app.getAccountService().markAllMessagesAsReaded(login);
                        }
                    });
                } else {
                    // The new-message badge grows by one only when the message's chat is not open.
                    UserHomeActivity.newmess++;
                }
                if (home != null) {
                    Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG);
                    // The dialog list is refreshed only when its fragment has a view; it gets the
                    // one message, plus the login only when that chat is open.
                    if (fragment instanceof MessagesFragment && fragment.getView() != null) {
                        ((MessagesFragment) fragment).refreshAll(new ArrayList<>(Arrays.asList(cm)), chat == null ? null : login);
                    }
                }
                break;
            }
            case EVENT_READ: {
                CurrentChatFragment chat = openChatWith(login);
                if (chat != null && chat.getCurrentChatAdapter() != null) {
                    // A missing "time" is read as 0.
                    chat.getCurrentChatAdapter().updateIsReaded(event.optLong("time"));
                    chat.refresh();
                }
                break;
            }
            case EVENT_RESTRICT: {
                CurrentChatFragment chat = openChatWith(login);
                if (chat != null) {
                    // openChatWith returns a chat only when its other user is set, so this field
                    // write has a target; a missing block_code is read as 0.
                    chat.getOtherUser().blockCode = event.optInt("block_code");
                    chat.updateUI();
                    chat.checkBlock(false);
                }
                break;
            }
            case EVENT_GEO_CHAT_MESSAGE:
                // The geo-chat list is refreshed only when it is the current fragment and has a
                // view; it gets a map holding just this message's chat.
                if (UserHomeActivity.fragment instanceof GeoChatFragment && UserHomeActivity.fragment.getView() != null) {
                    GeoChat chat = ((GeoChatMessage) data).parentGeoChat;
                    HashMap<Long, GeoChat> chats = new HashMap<>();
                    chats.put(chat.chat_id, chat);
                    ((GeoChatFragment) UserHomeActivity.fragment).refreshAll(chats);
                }
                break;
            case EVENT_VIDEO_CALL:
                // data is the NewVideoCallEvent built in prepare, so subscribers receive it from
                // the main thread.
                EventBus.getDefault().post(data);
                break;
            case EVENT_COUNTERS: {
                User user = (User) data;
                if (user != null) {
                    // The counters replace the badge values, including any increments from earlier
                    // message events: a badge at 4 after two increments drops to 2 when counters
                    // carry newmess 2.
                    UserHomeActivity.newmess = user.newMessagesCount;
                    UserHomeActivity.newviews = user.lookTotalCount;
                    UserHomeActivity.newsymp = user.newLikesCount;
                    UserHomeActivity.newgeochatmess = user.newGeoMessagesCount;
                }
                break;
            }
            default:
                break;
        }
    }
}
