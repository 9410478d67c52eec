package ru.zendavex.manager;

/**
 * A list loader that hands out its data page by page.
 */
public interface ILoadingManager {

    /**
     * Whether the server has more to load.
     */
    boolean isNext();

    /**
     * Loads the next page into the callback; with nothing left it answers onFinish(null).
     */
    void nextPage(IManagerUsersCallback callback);
}
