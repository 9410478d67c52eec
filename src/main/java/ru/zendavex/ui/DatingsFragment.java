/*
 * Runs the dating card screen: a swipe container shows users found by a SearchManager, and each
 * card that leaves left or right is sent to the account service as a dislike or a like.
 * onCreateView builds the views and either restores the saved user list or starts the first
 * search. When the adapter nears empty, the fling listener asks loadUsers for more, passing the
 * last voted login and vote. loadUsers searches off the UI thread, then appends the results on it
 * and sets needToChangeSettings, which stops further automatic loads. Refresh and a return from
 * changed search settings reset the search to page 0 and load again.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.chance.dating.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.zendavex.adapter.DatingFlingViewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Это экран с Dating.
 */
public class DatingsFragment extends BaseFragment{
    public static final String TAG = "DatingsFragment";
    /**
     * Vote codes passed to voteByFling and on to setLike as its second argument: 1 is a like, 2 a
     * dislike.
     */
    public static final int VOTE_LIKE = 1;
    public static final int VOTE_DISLIKE = 2;
    private final int SEARCH_RESULT_NO_MORE_USERS = 0;         // Подходящих пользователей больше нет
    private final int SEARCH_RESULT_HAVE_MORE_USERS = 1;       // Пользователи ещё есть
    /**
     * Menu item ids used in onCreateOptionsMenu; onOptionsItemSelected handles only
     * MENU_ID_SEARCH, while the profile item opens through the click listener on its action view.
     */
    public static final int MENU_ID_SEARCH = 1;
    public static final int MENU_ID_MY_PROFILE = 2;
    /**
     * Set only in onCreateView; onCreateOptionsMenu reads it to get the layout inflater service,
     * so the menu depends on the view having been created.
     */
    private Activity context;
    /**
     * True from the start of a swipe vote until 150 ms later; while it is set, the like and
     * dislike buttons, openUserProfile and the search menu item do nothing.
     */
    private boolean busyNow = false;

    private SearchManager searchManager;
    /**
     * The current search task. loadUsers starts no new search while it is PENDING or RUNNING, and
     * voteByFling reads its status to choose which empty-state view to show.
     */
    private AsyncTask<Void, Void, Integer> loadPhotosTask;
    private DatingFlingViewAdapter userFlingCardsAdapter;
    private SwipeFlingAdapterView flingContainer;
    private ViewGroup noCardsStub;

    /**
     * Login and vote code of the most recent swipe, sent as "login=..." and "likes=..." when the
     * adapter is about to run empty. Before any swipe they are null and 0, so the request then
     * carries "login=null" and "likes=0".
     */
    private int lastVote;
    private String lastVotedLogin;
    private boolean savingSettingsInProgress = false; // Идёт ли сохранение настроек
    private boolean needToChangeSettings = false;     // Нужно ли менять настройки (пользователей мало
    // или произошла ошибка)
    private boolean fromBackground = false;

    public DatingsFragment() {
        isRootFragment = true;
    }
    
    @SuppressLint("NewApi")
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the same root is published to
        // UserHomeActivity.currentInflatedRoot.
        root =  inflater.inflate(R.layout.fragment_datings, null);
        context = getActivity();
        UserHomeActivity.currentInflatedRoot = root;
        // The like/dislike button row stays hidden until switchBackButtonsVisibility finds cards
        // in the adapter.
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        //===================================================================//
        User mainUser = LPApplication.getInstance().getAccountService().getUser();
        // A new SearchManager is built for the logged-in user on each view creation. The same
        // instance is later handed to SearchSettingsFragment, so settings edited there apply to
        // this search.
        searchManager = new SearchManager(mainUser);
        searchManager.setMode(1);
        //===================================================================//

        flingContainer = (SwipeFlingAdapterView) root.findViewById(R.id.dating_fling_view_container);
        // The card leaving to the left counts as a dislike and leaving to the right as a like.
        // removeFirstObjectInAdapter stays empty because voteByFling removes the top item itself.
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {

            @Override
            public void removeFirstObjectInAdapter() {
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                voteByFling(VOTE_DISLIKE);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                voteByFling(VOTE_LIKE);
            }

            // Called when few cards remain. The follow-up search carries the last swipe's login
            // and vote; overlapping requests are also dropped inside loadUsers.
            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // «Идёт загрузка, не грузи остальных! Нужно менять настройки, а не грузить!»
                if (savingSettingsInProgress || needToChangeSettings) {
                    return;
                }

                // Ask for more data here
                loadUsers("login=" + lastVotedLogin, "likes=" + lastVote);
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                // Forwards the drag progress of the top card to the adapter's updateLikes.
                userFlingCardsAdapter.updateLikes(scrollProgressPercent);
            }
        });
        flingContainer.bringToFront();

        noCardsStub = (ViewGroup) root.findViewById(R.id.no_cards_stub_container);
        root.findViewById(R.id.dating_game_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSearch();
            }
        });

        // The adapter starts with an empty list and keeps a reference to this fragment.
        userFlingCardsAdapter = new DatingFlingViewAdapter(getActivity(), new ArrayList<OtherUser>(), this);
        flingContainer.setAdapter(userFlingCardsAdapter);

        // After recreation the saved list is shown without a new search. fromBackground then makes
        // onResume recompute the stub and button visibility, because no search's onPostExecute
        // will do it.
        if (savedInstanceState != null && savedInstanceState.containsKey("dating_users_list")) {
            Collection<OtherUser> savedItems = (Collection<OtherUser>) savedInstanceState.getSerializable("dating_users_list");
            userFlingCardsAdapter.addData(savedItems);
            userFlingCardsAdapter.notifyDataSetChanged();
            fromBackground = true;
        } else {
            loadUsers();
        }

        LPApplication.sendGoogleAnalyticsScreenView("Game");
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar and the button listeners are set on every resume, not only when the view
        // is created.
        setupActionBar();
        initButtons();

        if (fromBackground) {
            switchBackButtonsVisibility();
        }
    }

    /**
     * Грузим следующих пользователей в dating.
     */
    private void loadUsers(String... searchRequestParams) {
        // A search that is already queued or running wins: this call and its parameters are
        // dropped, so a second onAdapterAboutToEmpty during a load does nothing.
        if (loadPhotosTask != null && (loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING || loadPhotosTask.getStatus() == AsyncTask.Status.PENDING)) {
            return;
        }

        // The search runs on a pool thread through executeInThreadPool; only onPostExecute touches
        // the adapter and the views, on the UI thread.
        loadPhotosTask = new LPAsyncTask<Void, Void, Integer>(null) {
            // Stays SEARCH_RESULT_NO_MORE_USERS unless onPostExecute finds more than 10 users in
            // the adapter.
            int searchResult = SEARCH_RESULT_NO_MORE_USERS;
            // The found users; they are added to the adapter on the UI thread in onPostExecute.
            List loadedUsers;

            @Override
            protected Integer doInBackground(Void... params) {
                // searchUsers receives the callback and the "key=value" parameters. A null list or
                // an exception sets needToChangeSettings, which blocks further loads from
                // onAdapterAboutToEmpty.
                searchManager.searchUsers(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List users) {
                        if (users == null) {
                            // Появилась ошибка
                            needToChangeSettings = true;
                            return SEARCH_RESULT_NO_MORE_USERS;
                        }
                        loadedUsers = users;
                        return users.size();
                    }

                    @Override
                    public void onException(LPResponse errorPack) {
                        // Появилась ошибка
                        needToChangeSettings = true;
                    }
                }, searchRequestParams);

                return searchResult;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                // With no list, loadedUsers stays null and the adapter is left alone. Example: if
                // addData reports 8 users, 8 <= 10, so needToChangeSettings becomes true and
                // automatic loading stops; with 25 the flag is cleared.
                if (loadedUsers != null) {
                    int mUsersSize = userFlingCardsAdapter.addData(loadedUsers); // mUsers - все пользователи, которых надо показать
                    Log.e(TAG, "2 mUsers size: " + mUsersSize);
                    if (mUsersSize <= 10) {
                        // Пользователей слишком мало, нужно менять настройки поиска
                        needToChangeSettings = true;
                    } else {
                        searchResult = SEARCH_RESULT_HAVE_MORE_USERS;
                        needToChangeSettings = false;
                    }
                }

                // Views are touched only while the activity instance and root exist, since the
                // task can finish after the screen is gone.
                if (UserHomeActivity.getInstance() != null && root != null) {
                    switchBackButtonsVisibility();
                    userFlingCardsAdapter.notifyDataSetChanged();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Picks one of two screen states from the adapter count. With zero cards the no-cards stub and
     * the progress container show and the buttons hide; otherwise the buttons are brought to the
     * front and both of those views hide. The pre-loading stub is hidden in both cases.
     */
    private void switchBackButtonsVisibility() {
        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);
        if (userFlingCardsAdapter.getCount() == 0) {
            noCardsStub.setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.VISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
            noCardsStub.setVisibility(View.GONE);
        }
    }

    /**
     * Голос, сделанный из другого фрагмента, применяется к верхней карточке dating,
     * если это тот же пользователь.
     * @param user - объект пользователя, по которому был сделан голос
     * @param voteNum - либо like, либо dislike
     */
    public void voteByOuterFragment(OtherUser user, int voteNum) {
        // Acts only when the voted user is the current top card; a vote on any other user leaves
        // the cards as they are. selectRight and selectLeft are the same calls the like and
        // dislike buttons make, and alpha 1 shows the matching mark at full strength.
        if (userFlingCardsAdapter.getCount() > 0 && userFlingCardsAdapter.getItem(0).uid == user.uid) {
            if (voteNum == VOTE_LIKE) {
                flingContainer.getTopCardListener().selectRight();
                userFlingCardsAdapter.getTopCard().likeIcon.setAlpha(1f);
            } else {
                flingContainer.getTopCardListener().selectLeft();
                userFlingCardsAdapter.getTopCard().dislikeIcon.setAlpha(1f);
            }
        }
    }

    /**
     * Функция, вызывается из случая, когда пользователь свайпает.
     */
    private void voteByFling(int voteNum) {
        // Item 0 is the card that just left; a null item means there is nothing to vote on, and no
        // state changes.
        OtherUser vuser = userFlingCardsAdapter.getItem(0);
        if (vuser == null) {
            Log.e(TAG, "vote: user is null");
            return;
        }

        lastVotedLogin = vuser.login;
        lastVote = voteNum;
        busyNow = true;
        final String login = new String(vuser.login); // сохраняем точную копию, вдруг она потом изменится
        // The card is removed here rather than in removeFirstObjectInAdapter, after its login has
        // been copied.
        userFlingCardsAdapter.removeTop();

        // Two empty-state cases. With no search or a finished one, the no-cards stub shows. With a
        // search still RUNNING, the second branch shows the pre-loading stub instead. A PENDING
        // task matches neither branch, and the views stay as they are.
        if (userFlingCardsAdapter.getCount() == 0 &&
                (loadPhotosTask == null || loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED)) {
            noCardsStub.setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        } else if (userFlingCardsAdapter.getCount() == 0 && loadPhotosTask != null &&
                (loadPhotosTask.getStatus() == AsyncTask.Status.FINISHED || loadPhotosTask.getStatus() == AsyncTask.Status.RUNNING)) {
            // Выводим заглушку, что загрузка ещё не закончена
            root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
            root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
            noCardsStub.setVisibility(View.GONE);
        }
        userFlingCardsAdapter.notifyDataSetChanged();

        // The Handler uses the looper of the calling UI thread; after 150 ms the buttons, profile
        // opening and the search item accept input again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                busyNow = false;
            }
        }, 150);
        // The vote goes to the server on AsyncTask's default executor, using the copied login and
        // the vote code. This happens after the card has already left the screen, so the UI does
        // not wait for the response.
        new AsyncTask<String, Void, LPResponse>() {
            @Override
            protected LPResponse doInBackground(String... params) {
                return LPApplication.getInstance().getAccountService().setLike(login, voteNum, 1);
            }

            @Override
            protected void onPostExecute(LPResponse errorPack) {
                super.onPostExecute(errorPack);
                boolean isOperationSuccessful = errorPack.ok;
            }
        }.execute();
    }

    /**
     * After a 450 ms delay, posted from the UI thread, it hides roundVote and clears busyNow. It
     * does nothing once the fragment has no activity.
     */
    private void completeVote(final View roundVote, ImageView voteImage, final ImageButton voteButton, final int vote) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        roundVote.setVisibility(View.INVISIBLE);
                        busyNow = false;
                    }
                }, 450);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity();
    }

    private void showSettings() {
        if (getActivity() != null) {
            // The settings fragment shares this SearchManager and gets this fragment as its
            // parent. On the way back, onBackEvent checks SearchManager.isSearchSettingsUpdated to
            // decide whether to search again.
            SearchSettingsFragment fragment = new SearchSettingsFragment();
            fragment.setParentFragment(this);
            fragment.setSearchManager(searchManager);
            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.SearchSettingsFragment", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getActivity() != null) {
            User mainUser = LPApplication.getInstance().getAccountService().getUser();
            // Adds two always-shown items: search with order 0, and the profile item with order 1.
            // The profile item gets a custom action view holding the user's round avatar.
            menu.add(0, MENU_ID_MY_PROFILE, 1, "")
                    .setIcon(R.drawable.ic_more_menu)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, MENU_ID_SEARCH, 0, "")
                    .setIcon(R.drawable.action_bar_search_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Tints the icon of the first item in menu order with the colour for the user's type.
            Drawable wrappedDrawable = DrawableCompat.wrap(menu.getItem(0).getIcon());
            DrawableCompat.setTint(wrappedDrawable, LPApplication.getInstance().getUserTypeColor());

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View geoChatHeader = inflater.inflate(R.layout.geo_chat_action_bar_menu_view, null);

            final MenuItem menuItem = menu.findItem(MENU_ID_MY_PROFILE);
            menuItem.setActionView(geoChatHeader);

            geoChatHeader.findViewById(R.id.adminStatusIcon).setVisibility(View.GONE);

            // The avatar URL goes through replaceFromEnd with "@" and "m_" before loading. It is
            // drawn at the icon-size dimension for both width and height, with
            // img_upload_photo_stub as the fallback image.
            ImageLoaderHelper.getInstance().loadCircleImage(LPApplication.replaceFromEnd(mainUser.avatarURL, "@", "m_"),
                    (ImageView) geoChatHeader.findViewById(R.id.geoChatAvatar),
                    0, null, true, LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                    LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                    null, 300, null, R.drawable.img_upload_photo_stub);

            geoChatHeader.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the first tap the flag is false, so repeated taps cannot open the
                    // profile twice until clicks are allowed again elsewhere.
                    if (isAllowItemClick()) {
                        setAllowItemClick(false);
                        UserHomeActivity.addFragment(new MyProfileInfoFragment(), UserHomeActivity.MY_PROFILE_INFOTAG, false);
                        setAllowItemClick(false);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled, and only when no swipe vote is in progress. Returning
        // false for other ids leaves them to other handlers.
        switch (item.getItemId()) {
            case MENU_ID_SEARCH:
                if (isAllowItemClick() && !busyNow) {
                    setAllowItemClick(false);
                    showSettings();
                }
                break;

            default:
                return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    private void setupActionBar() {
        // Exits when the host activity instance is gone, since every step below goes through it.
        if (UserHomeActivity.getInstance() == null) {
            return;
        }
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.VISIBLE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().getSupportActionBar().show();
        // The top padding puts content below the action bar, and from API 19 below the status bar
        // too. Example: a 56 px bar and a 24 px status bar give 80 px.
        UserHomeActivity.getInstance().frame.setPadding(0,
                LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        LPApplication.getInstance();
        LPApplication.switchTitleBar(getActivity(), false);


        if(UserHomeActivity.getInstance().bottomMenuView != null){
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu so that onCreateOptionsMenu adds this screen's items again.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Иниициализируем эффекты кнопок лайка и дислайка.
     */
    @SuppressLint("NewApi")
    private void initButtons() {
        ImageButton yesButton = (ImageButton) root.findViewById(R.id.dating_game_yes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes any tint from the yes button's drawable, using the tint list on API 21+ and
            // the colour filter below that.
            yesButton.getDrawable().setTintList(null);
        } else {
            yesButton.getDrawable().clearColorFilter();
        }
        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps within 150 ms of a swipe vote are ignored.
                if (busyNow) {
                    return;
                }

                // With no cards there is no top card listener to drive, so a tap does nothing.
                if (userFlingCardsAdapter.getCount() > 0) {
                    flingContainer.getTopCardListener().selectRight();
                    userFlingCardsAdapter.getTopCard().likeIcon.setAlpha(1f);
                }
            }
        });

        ImageButton noButton = (ImageButton) root.findViewById(R.id.dating_game_no);
        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busyNow) {
                    return;
                }

                if (userFlingCardsAdapter.getCount() > 0) {
                    flingContainer.getTopCardListener().selectLeft();
                    userFlingCardsAdapter.getTopCard().dislikeIcon.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Открываем профиль пользователя, который сейчас отображается на верхней карточке dating.
     */
    public void openUserProfile() {
        // Blocked for 150 ms after a vote, so a tap cannot open the card that is leaving.
        if (busyNow) {
            return;
        }

        if (userFlingCardsAdapter.getCount() > 0) {
            OtherUser user = userFlingCardsAdapter.getItem(0);
            // Clicks are disabled after the profile opens, so a second tap cannot add the fragment
            // twice.
            if (user != null && isAllowItemClick()) {
                OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                fragment.setUser(user);
                fragment.setParentFragment(this);
                UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                setAllowItemClick(false);
            }
        }
    }

    /**
     * Сохраняем данные (пользователей) текущего списка.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (userFlingCardsAdapter != null) {
            // Stores the adapter's current items under the key that onCreateView looks for, so a
            // recreated screen shows the same cards.
            outState.putSerializable("dating_users_list", userFlingCardsAdapter.getItems());
        }
    }

    /**
     * Вызывается по нажатию кнопки обновления: поиск начинается заново.
     */
    private void refreshSearch() {
        // Both objects are created in onCreateView, so before that the refresh does nothing.
        if (userFlingCardsAdapter == null || searchManager == null) {
            return;
        }

        // Clears the adapter's record of voted users and shows the loading state, then resets the
        // search to page 0 with reloaded preferences before searching again.
        userFlingCardsAdapter.clearAllVotedUsers();
        root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
        root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
        root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        noCardsStub.setVisibility(View.GONE);
        userFlingCardsAdapter.notifyDataSetChanged();
        searchManager.setPage(0);
        searchManager.initSearchPreferences(false);
        loadUsers();
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void onBackEvent() {
        // Runs when this screen is shown again. Coming back from SearchSettingsFragment with
        // changed settings, it drops every card and voted user and searches again from page 0.
        if ("ru.zendavex.ui.SearchSettingsFragment".equals(previousFragmentTAG) && userFlingCardsAdapter != null && searchManager != null) {
                if (SearchManager.isSearchSettingsUpdated) {
                    userFlingCardsAdapter.getItems().clear();
                    userFlingCardsAdapter.clearAllVotedUsers();
                    root.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
                    userFlingCardsAdapter.notifyDataSetChanged();
                    searchManager.setPage(0);
                    searchManager.initSearchPreferences(false);
                    loadUsers();
                }
        }

        // 150 ms later it re-applies the configuration, the action bar and the yes-button tint;
        // root must still exist by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onConfigurationChanged(LPApplication.getInstance().currentConfig);
                setupActionBar();
                ImageButton yesButton = (ImageButton) root.findViewById(R.id.dating_game_yes);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    yesButton.getDrawable().setTintList(null);
                } else {
                    yesButton.getDrawable().clearColorFilter();
                }
            }
        }, 150);
    }
}
