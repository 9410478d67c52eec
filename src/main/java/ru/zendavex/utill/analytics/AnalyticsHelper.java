/*
 * Reports like and dislike votes to Firebase, with how the vote was made (tap or swipe), the
 * target user's id and the screen section it came from. When the caller gives no section,
 * getSectionFrom works it out from which tagged fragments are on UserHomeActivity's fragment
 * stack.
 */
package ru.zendavex.utill.analytics;

import android.os.Bundle;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class AnalyticsHelper {

    public static final int VOTE_ACTION_TYPE_TAP = 1;
    public static final int VOTE_ACTION_TYPE_FLING = 2;

    /**
     * Only symp == 1 is sent as "like_ok"; every other value is sent as "dislike_ok". Likewise,
     * any action type other than VOTE_ACTION_TYPE_TAP is reported as "swipe".
     */
    public static void sendVoteUserEvent(int symp, int action_vote_type, long crc, String currentTabName){
        Bundle bundle = new Bundle();
        //type	string	способ навигации:  tap, swipe.
        //to_crc	string	id второго пользователя.
        //from_section	строка	откуда был осуществлен просмотр: dating, people_nearby, views, likes, messages, chat.
        String typeString = action_vote_type == VOTE_ACTION_TYPE_TAP ? "tap" : "swipe";
        bundle.putString("type", typeString);
        bundle.putString("to_crc", String.valueOf(crc));
        // The fallback lookup can itself return null, so "from_section" may still be stored as
        // null.
        if(currentTabName == null) {
            currentTabName = getSectionFrom();
        }
        bundle.putString("from_section", currentTabName);
        // 1 means the user was liked
        LPApplication.sendFireBaseEvent(symp == 1 ? "like_ok" : "dislike_ok", bundle);
    }

    /**
     * Tags are checked in a fixed order and the first match wins: with both the views and chat
     * fragments on the stack, the result is "views". Returns null when no tag matches.
     */
    public static String getSectionFrom() {
        String currentTabName = null;
        if(UserHomeActivity.isFragmentStackContainsTag(UserHomeActivity.VIEWS_TAG)){
            currentTabName = "views";

        } else if(UserHomeActivity.isFragmentStackContainsTag(UserHomeActivity.SYMP_TAG)){
            currentTabName = "likes";

        } else if(UserHomeActivity.isFragmentStackContainsTag(UserHomeActivity.SEARCH_TAG)){
            currentTabName = "people_nearby";

        } else if(UserHomeActivity.isFragmentStackContainsTag("ru.zendavex.ui.DatingsFragment")){
            currentTabName = "dating";

        } else if(UserHomeActivity.isFragmentStackContainsTag("ru.zendavex.ui.CurrentChatFragment")){
            currentTabName = "chat";

        } else if(UserHomeActivity.isFragmentStackContainsTag(UserHomeActivity.MESSAGES_TAG)){
            currentTabName = "messages";
        }
        return currentTabName;
    }

}
