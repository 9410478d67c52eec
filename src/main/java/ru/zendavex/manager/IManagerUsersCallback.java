package ru.zendavex.manager;

import java.util.List;

import ru.zendavex.data.LPResponse;

/**
 * Receives one page from a list manager: users, chats, messages or feed entries, depending on the
 * manager. Both methods are called on the thread that asked for the page.
 */
public interface IManagerUsersCallback {

    /**
     * @param list the page, or null when there is nothing (more) to load
     * @return the number of items the receiver now holds
     */
    int onFinish(List list);

    void onException(LPResponse response);
}
