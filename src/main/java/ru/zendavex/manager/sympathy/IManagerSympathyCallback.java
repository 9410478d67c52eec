package ru.zendavex.manager.sympathy;

import ru.zendavex.data.LPResponse;

/**
 * Result of a like or dislike, delivered on the main thread.
 */
public interface IManagerSympathyCallback {

    /**
     * @param ownLike my vote for the user as the server now has it ("1" like, "2" dislike)
     */
    void onFinish(String ownLike);

    void onException(LPResponse response);
}
