/*
 * Loads one geo chat's messages from the server and saves each by `muid`. The same response also
 * refreshes the chat's ban, subscription, ownership and moderation fields. Each load hands the
 * collected messages to an adapter, which decides how many are new. `loadMessages` repeats
 * requests, up to five, until `parseMessage` reports done. `messages` gathers every attempt of one
 * call, `currentMessagesNumber` is the server offset, and `currentDBOffset` counts rows newly
 * inserted, which `isNext` compares with the stored row count. `nextPage` reuses the adapter given
 * to the last `loadMessages`, so `loadMessages` must be called first.
 */
package ru.zendavex.manager.geochat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.zendavex.adapter.CurrentGeoChatMessageAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class GeoChatMessagesManager implements ILoadingManager {
    private static final String TAG = GeoChatMessagesManager.class.getSimpleName();
    private GeoChat geoChat;
    public static final int LOAD_MESSAGES_PER_PAGE = 50;

    private int more = 1;
    public int currentMessagesNumber;
    private int currentMessagesNumberSave;
    /**
     * Incremented only when a message with an unseen `muid` is inserted, so it counts rows this
     * manager added.
     */
    public int currentDBOffset = 0;
    private Object lock = new Object();
    List<GeoChatMessage> messages;
    IManagerUsersCallback callbackForScroll;
    private CurrentGeoChatMessageAdapter adapter;

    public GeoChatMessagesManager(GeoChat geoChat, IManagerUsersCallback callbackForScroll) {
        this.callbackForScroll = callbackForScroll;
        this.geoChat = geoChat;
    }

    public void loadMessages(IManagerUsersCallback callback, CurrentGeoChatMessageAdapter adapter) {
        // nothing more to load once some messages are loaded and the server reported no more
        if (more==0 && currentMessagesNumber>0) {
            return;
        }
        // Reset per call but not per attempt, so the final callback receives messages from all
        // attempts of this call.
        messages = new ArrayList<GeoChatMessage>();
        this.adapter = adapter;

        currentMessagesNumberSave = currentMessagesNumber;
        synchronized (lock) {
            Log.e(TAG, "---about to load geo chat messages starting from "+currentMessagesNumber);
            // `max` counts remaining attempts: attempt one asks for 50, attempts two to five ask
            // for 100, and the fifth always finishes because `parseMessage` sees max - 1 == 0.
            int max = 5;
            while(true) {
                LPResponse response = LPApplication.getInstance().getAccountService().loadGeoChatMessages(geoChat.chat_id, currentMessagesNumber, max<5?100:LOAD_MESSAGES_PER_PAGE);
                boolean res = parseMessage(response, callback, max, adapter);
                max--;

                if(res) {
                    return;
                }
                if(max==0) {
                  return;
                }
            }
        }
    }

    private boolean parseMessage(LPResponse response, IManagerUsersCallback callback, int max, CurrentGeoChatMessageAdapter adapter) {
        try {
            if (!response.ok) {
                String error = response.jsResponse.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
                callback.onException(new LPResponse(response.errno, error, response.strServerResponse));
                more = 0;
                return true;
            }
            JSONArray array = response.jsResponse.optJSONArray("messages");
            if (array == null) {
                callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                more = 0;
                return true;
            }
            // An absent `has_more` reads as 0, ending paging.
            more = response.jsResponse.optInt("has_more", 0);
            GeoChatMessage lastInDb = new Select().from(GeoChatMessage.class).where("parentGeoChat = ?", geoChat.getId()).limit(1).orderBy("timestamp DESC").executeSingle();

            if (array != null) {
                for (int i = array.length() - 1; i >= 0; i--) {
                    GeoChatMessage msg = new Select().from(GeoChatMessage.class).where("muid = ?", array.getJSONObject(i).optLong("muid", -1)).executeSingle();
                    if (msg == null) {
                        msg = new GeoChatMessage();
                        currentDBOffset++;
                    }

                    msg.initMessage(array.getJSONObject(i), geoChat);
                    msg.sent = true;
                    msg.save();
                    messages.add(msg);
                }
            }
            // `ban`, `subscr` and `user_id` keep their old values when absent, while `owner_id`
            // falls back to -1 and `canModerate` to false.
            geoChat.ban = response.jsResponse.optInt("ban", geoChat.ban);
            geoChat.subscr = (response.jsResponse.optInt("subscr", geoChat.subscr?1:0) == 1);
            geoChat.user_id = response.jsResponse.optLong("user_id", geoChat.user_id);
            geoChat.owner_id = response.jsResponse.optLong("owner_id", -1);
            geoChat.canModerate = (response.jsResponse.optInt("is_moder", 0) == 1);
            // Computed after both ids are refreshed; with `owner_id` absent it is true only if
            // `user_id` is also -1.
            geoChat.isOwn = (geoChat.owner_id == geoChat.user_id);
            geoChat.isBanned = (response.jsResponse.optInt("ban", geoChat.isBanned?1:0) == 1);

            // Once true, `topIsReached` is never reset here, and it changes only when this call
            // has collected at least one message.
            if(!geoChat.topIsReached && messages.size() > 0) {
                geoChat.topIsReached =  (more == 0);
            }
            geoChat.save();

            Log.v("TEST", "geoChat.topIsReached:"+geoChat.topIsReached);

            if (messages.size() == 0) {
                more = 0;
            }
            // The offset advances by messages new to the adapter, not by page size: a page of 50
            // with 20 new adds 20.
            int newMsgCount = adapter.checkMessagesToAdd(messages);
            currentMessagesNumber += newMsgCount;
            Log.e("TEST", "more:"+more+" newMsgCount:"+newMsgCount+" maxCount:"+max+" currentMessagesNumber:"+currentMessagesNumber+" currentMessagesNumberSave:"+currentMessagesNumberSave+" count:"+adapter.getCount());
            // Finishes when at least 50 new messages arrived, the server has no more, or this was
            // the last attempt; otherwise the loop requests again from the advanced offset.
            if((more == 1 && newMsgCount >= LOAD_MESSAGES_PER_PAGE) || more == 0 || max-1==0) {
                if (callbackForScroll != null) {
                    callbackForScroll.onFinish(null);
                }
                callback.onFinish(messages);
                // Marks read synchronously on the loading thread, after the callbacks.
                markAllMsgsRead(null);
                return true;
            } else {
                // not enough new messages yet, load another page
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
        }
        // After an exception the callback has already had onException, so the loop stops here.
        return true;
    }

    public void markAllMsgsRead(final IManagerUsersCallback callback) {
        // A blocking server call made on the caller's thread.
        LPApplication.getInstance().getAccountService().markAllGeoChatMessagesAsReaded(geoChat.chat_id);
        if(callback != null) {
            callback.onFinish(null);
        }
    }

    @Override
    public boolean isNext() {
        // Counts this chat's stored messages on every call. More pages remain while the server's
        // flag is 1 and either the top is unreached or the stored count differs from
        // `currentDBOffset`.
        int totalMsgNumber = new Select().from(GeoChatMessage.class).where("parentGeoChat = ?", geoChat.getId()).count();
        Log.e(TAG, "about to load messages isNext "+( (!geoChat.topIsReached || totalMsgNumber!= currentDBOffset) && more == 1));
        return ( (!geoChat.topIsReached || totalMsgNumber!= currentDBOffset) && more == 1);
    }

    @Override
    public void nextPage(final IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadMessages(callback, adapter);
        } 
    }

    /**
     * Lets callers stop paging (0) or allow it again (1); note `loadMessages` returns early only
     * when this is 0 and messages were already loaded.
     */
    public void setMore(int more) {
        this.more = more;
    }
}
