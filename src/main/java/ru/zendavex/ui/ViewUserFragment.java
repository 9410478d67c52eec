package ru.zendavex.ui;

/**
 * The profile screen of another user, as the photo pager knows it. Every caller opens it as
 * OtherUserProfileFragment under the tag "ru.zendavex.ui.ViewUserFragment", so that class is the
 * one implementation.
 */
public abstract class ViewUserFragment extends BaseFragment {

    /**
     * The profile mode; 2 is the album view.
     */
    public abstract int getMode();
}
