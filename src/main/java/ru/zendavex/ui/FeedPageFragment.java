/*
 * Renders one feed card whose picture, text and buttons depend on an integer detail code, together
 * with another user for codes 3 and 5. Codes 1 to 5 are handled; any other code leaves the
 * inflated layout unchanged. Callers supply the code and user through setDetail before the view is
 * built. On recreation, onCreate restores the other user, first from the local database by id and
 * otherwise from a serialized copy, and restores the detail from saved state. The agree button
 * starts a trial purchase, a premium purchase or a chat, depending on the code.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.chance.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.analytics.PaySource;

public class FeedPageFragment extends BaseFragment {
    private static final String TAG = "FeedPageFragment";

    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    private int pageNumber;
    private User user;
    private OtherUser otherUser;
    private Integer detail;
    private int avatarSize;

    private ImageView wingsImage;
    private ImageView userAvatar;
    private TextView textContainer;
    private Button btnRefuse;
    private Button btnAgree;

    private View view;

    /**
     * Only the page number goes into the arguments; the detail code and other user are set
     * separately through setDetail.
     */
    static FeedPageFragment newInstance(int page) {
        FeedPageFragment pageFragment = new FeedPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);

        return pageFragment;
    }

    @Override
    public void cleanUp() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = LPApplication.getInstance().getAccountService().getUser();
        // Defaults to page 1 when the fragment was created without arguments.
        pageNumber = getArguments() != null ? getArguments().getInt(ARGUMENT_PAGE_NUMBER) : 1;
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_list_avatar_size);
        Log.d("onCreate pageNumber = ", String.valueOf(pageNumber));

       if (savedInstanceState != null) {
           // When no id was saved, the lookup uses the default 0. Non-null results get initORMData
           // before use.
           final OtherUser loadOtherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0L));
           if(loadOtherUser!=null){
               loadOtherUser.initORMData();
               otherUser = loadOtherUser;
           }
           // Used only when the database lookup produced nothing, which covers users saved without
           // an id.
           if(otherUser==null) otherUser= (OtherUser) savedInstanceState.getSerializable("other_user");
           // Bundle.getInt returns 0 when the key is absent, which matches none of the handled
           // codes.
           detail= savedInstanceState.getInt("detail");
       }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.feed_view_pager_item, null);
        wingsImage = view.findViewById(R.id.feed_wings_img);
        userAvatar = view.findViewById(R.id.feed_user_avatar_icon);
        textContainer = view.findViewById(R.id.feed_text_container);
        btnRefuse = view.findViewById(R.id.btn_feed_refuse);
        btnAgree = view.findViewById(R.id.btn_feed_agree);

        // Code 1: a gift image and trial text, with only the agree button shown.
        if(getDetail()==1){
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_gift);
            textContainer.setText(R.string.str_feed_free_trial);
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_try_btn);
        } else
        if(getDetail()==2){
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_balloon);
            textContainer.setText(R.string.str_feed_raise_profile);
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_try_btn);
        } else if(getDetail() == 3) {
            wingsImage.setVisibility(View.VISIBLE);
            ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, userAvatar, true, avatarSize, avatarSize, null, true, 300, null, null);
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_dont_miss_your_chance, otherUser.getName()));
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setText(R.string.str_feed_write_message_btn);
        }
        else
        if(getDetail()==4) {
            wingsImage.setVisibility(View.GONE);
            userAvatar.setImageResource(R.drawable.img_king);
            // Code 4: text built from the current user's premium expiry date, and both buttons
            // hidden.
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_premium_access, user.getPremiumExpireDate()));
            btnRefuse.setVisibility(View.GONE);
            btnAgree.setVisibility(View.GONE);
        }
        else if(getDetail()==5) {
            wingsImage.setVisibility(View.VISIBLE);
            // Code 5 passes a literal 40 for both avatar sizes rather than avatarSize, and shows
            // both buttons.
            ImageLoaderHelper.getInstance().setCircleAvatar(otherUser, userAvatar, true, 40, 40, null, true, 300, null, null);
            textContainer.setText(LPApplication.getInstance().getString(R.string.str_feed_wants_to_meet, otherUser.getName()));
            btnRefuse.setVisibility(View.VISIBLE);
            btnAgree.setVisibility(View.VISIBLE);
        }

        btnRefuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refuse button only logs, and only on page 4.
                if (pageNumber == 4) Log.d("CLICK", "onClick 4 btnRefuse");
            }
        });
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree works only while the allow flag is set. Codes 4 and 5 have no agree
                // action.
                if(isAllowItemClick()) {
                    if (getDetail() == 1) {
                        getTrial();
                        Log.d(TAG, "feed trial");
                    } else if (getDetail() == 2) {
                        buyPremium();
                        Log.d(TAG, "feed raiseProfile");
                    } else if (getDetail() == 3) {
                        if (isAllowItemClick()) {
                            CurrentChatFragment currentChatFragment = new CurrentChatFragment();
                            currentChatFragment.setOtherUser(otherUser);
                            UserHomeActivity.addFragment(currentChatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
                            // Clearing the flag after opening the chat stops a second tap from
                            // opening another chat until the flag is set again.
                            setAllowItemClick(false);
                            LPApplication.sendFireBaseEvent("profile_message", null);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Requests the "meeting_up" payment flow with origin "organic_up", then logs the show event
     * and the trends pay source.
     */
    private void raiseProfile() {
        final ArrayList<NameValuePair> statParams = new ArrayList<>();
        statParams.add(new BasicNameValuePair("origin", "organic_up"));
        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(view, "meeting_up", statParams);

        LPApplication.sendFireBaseEvent("upprofile_show", null);
        LPApplication.getInstance().getAccountService().sendPaySource(PaySource.GO_TO_TRENDS);
    }

    /**
     * Runs only when the trial is enabled and the user is not a star.
     */
    private void getTrial() {
        Log.v("TEST", "user.isTrialSubscribeEnabled:" + user.isTrialSubscribeEnabled + " user.isStar:" + user.isStar);
        if (user.isTrialSubscribeEnabled && !user.isStar) {
            final ArrayList<NameValuePair> statParams = new ArrayList<>();
            statParams.add(new BasicNameValuePair("origin", "promotrial"));
            statParams.add(new BasicNameValuePair("event", "purchase"));
            statParams.add(new BasicNameValuePair("paysource", String.valueOf(38)));
            // A Handler made here uses this thread's looper, so the payment request runs on a
            // later pass of that thread's message loop rather than inside the click.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", statParams);
                }
            });
            LPApplication.sendGoogleAnalyticsEvent("event", "promo", "elite", null);

            LPApplication.sendFireBaseEvent("trial_premium_promo", null);
        }
    }

    /**
     * Users already marked as a star get no premium purchase request.
     */
    private void buyPremium() {
        if (!user.isStar) {
            final ArrayList<NameValuePair> statParams = new ArrayList<>();
            statParams.add(new BasicNameValuePair("event", "purchase"));
            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", statParams);
        }
    }

    /**
     * Sets both values together; onCreateView and the agree handler read them, so this must run
     * before the view is created.
     */
    public void setDetail(Integer positiveDetail, OtherUser OtherUser){
        this.otherUser = OtherUser;
        this.detail = positiveDetail;
    }

    public Integer getDetail() {return detail;}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is preferred because onCreate reloads the user from the database. A user without
        // an id is serialized whole instead.
        if(otherUser != null && otherUser.getId() != null){
            Log.d("TEST", "otherUser.getId() = " + otherUser.getId());
            outState.putLong("other_user_id", otherUser.getId());
        }
        else if (otherUser != null) {
            outState.putSerializable("other_user", otherUser);
        }

        // The detail is always written, under the key onCreate reads back.
        outState.putInt("detail", detail);
    }

}
