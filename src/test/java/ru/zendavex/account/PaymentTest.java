/*
 * Drives each purchase entry point (My profile, the wallet, a paid meeting boost, the video-call
 * button in a chat and the post-sign-in trial offer) up to the tap on a product. It then waits for
 * billing's error toast naming that product's SKU and reads what LPApplication recorded for the
 * purchase in purchaseServiceName and purchaseStatParams. Last, it checks in the stored account
 * data that no premium, balance or video contact was granted. Most tests seed product details into
 * Settings before signing in, so the paywalls show plans and prices. Progress is observed through
 * static LPApplication flags that the tests poll with waitFor.
 */
package ru.zendavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.PremiumFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.analytics.PaySource;

/**
 * Billing, the paywalls and the purchase flows, paying for a video-call contact among them. The
 * phone has Google Play services (PlayServicesPresent) and, where a test says so, the product
 * details Play gave on an earlier run; billing itself (the stand-in) answers unpaid: every flow
 * ends without a purchase and the account stays as it was.
 */
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PaymentTest extends AccountAppTest {

    /** Product details as Play returned them on an earlier run, cached by the app. */
    private static void cacheProductDetails() throws Exception {
        // Each subscription SKU gets the same entry: a "subs" product priced "$4.99" with a
        // one-week period, so every plan shows that price.
        for (String sku : LPApplication.GOOGLE_SKU_SUBS_LIST) {
            Settings.setSkuDetailsJson(sku, new JSONObject().put("productId", sku).put("type", "subs")
                    .put("title", "Premium " + sku + " (Chance)").put("price", "$4.99")
                    .put("price_amount_micros", 4990000).put("price_currency_code", "USD")
                    .put("subscriptionPeriod", "P1W").toString());
        }
        // These labels pair by index with GOOGLE_SKU_LIST, so the array needs at least as many
        // entries as that list or the loop below throws ArrayIndexOutOfBoundsException.
        String[] units = {"400", "80", "1600", "8000"};
        for (int i = 0; i < LPApplication.GOOGLE_SKU_LIST.length; i++) {
            String sku = LPApplication.GOOGLE_SKU_LIST[i];
            // The price string grows with the index: i = 0 gives "$1.99" and i = 2 gives "$3.99",
            // each with its own units label in the title.
            Settings.setSkuDetailsJson(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("title", units[i] + " carrots (Chance)").put("price", "$" + (i + 1) + ".99")
                    .put("price_amount_micros", (i + 1) * 990000).put("price_currency_code", "USD").toString());
        }
    }

    @Test
    public void billingReconnectsFromMyProfileAndRestoresNoPurchase() throws Exception {
        ApiClient me = account("ba", "Marina", 2);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        // Billing must be connected and ready before the restore it starts can be waited on.
        waitFor("billing", () -> LPApplication.getInstance().billingClient != null && LPApplication.getInstance().billingClient.isReady());
        idle(1000);
        // Waiting until both in-progress flags are clear keeps a query from the first restore from
        // setting the ready flags again after they are cleared below.
        waitFor("the first restore", () -> LPApplication.isSKUInappDetailsReady && LPApplication.isSKUSubsDetailsReady
                && !LPApplication.isSKUInappDetailsInProgress && !LPApplication.isSKUSubsDetailsInProgress);
        // the connection dropped meanwhile: My profile sets billing up again
        LPApplication.isGoogleVendingReady = false;
        // With the ready flags false, the wait below passes only if opening My profile queries the
        // products again.
        LPApplication.isSKUInappDetailsReady = false;
        LPApplication.isSKUSubsDetailsReady = false;
        View root = openMyProfile(home).root;
        waitFor("the purchase restore", () -> LPApplication.isGoogleVendingReady
                && LPApplication.isSKUInappDetailsReady && LPApplication.isSKUSubsDetailsReady);
        LPApplication app = LPApplication.getInstance();
        assertNull(app.userHasPremiumPurchase);
        // This test caches no product details, so the restore has nothing to list.
        assertTrue(app.skuDetailsList.isEmpty());
        assertFalse(app.getAccountService().getUser().isStar);
        // The stored account confirms that the server granted no premium either.
        assertEquals(0, stored(me.login).getInt("elite"));

        // Play offers no product here: the paywall says purchases are not available
        root.findViewById(R.id.btn_buy_premium).performClick();
        // With no products, the paywall must show the not-available notice in place of the Google
        // Play method.
        View paywall = screen(GooglePurchaseFragment.class).root;
        idle(1000);
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.google_purchase_not_available).getVisibility());
        assertEquals(View.GONE, paywall.findViewById(R.id.buy_premium_page_payment_method_google_play).getVisibility());
    }

    @Test
    public void premiumPaywallOfANonPremiumAccountIsAnsweredUnpaid() throws Exception {
        // Cached details let the paywall list plans without an answer from Play.
        cacheProductDetails();
        ApiClient me = account("bb", "Marina", 2);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        View p1 = openMyProfile(home).root;
        assertEquals(View.VISIBLE, p1.findViewById(R.id.btn_buy_premium).getVisibility());
        p1.findViewById(R.id.btn_buy_premium).performClick();

        View paywall = screen(GooglePurchaseFragment.class).root;
        // The Google Play method only appears once the plans are loaded, so it marks the paywall
        // as ready.
        waitFor("the plans", () -> paywall.findViewById(R.id.buy_premium_page_payment_method_google_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, paywall.findViewById(R.id.google_purchase_not_available).getVisibility());
        // "$4.99" comes from the cached subscription entry.
        assertEquals("$4.99", shown(paywall, R.id.google_purchase_star_price));
        paywall.findViewById(R.id.google_purchase_star).performClick();

        // The star plan launches the second subscription SKU, so the toast must name it.
        String monthly = LPApplication.GOOGLE_SKU_SUBS_LIST[1];
        // String.valueOf turns a missing toast into "null", so the poll keeps going instead of
        // throwing before billing answers.
        waitFor("billing's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(monthly));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.err_market_error)));
        assertEquals("elite", LPApplication.purchaseServiceName);
        // The in-progress flag must be cleared once billing answers, or a later purchase could not
        // start.
        assertFalse(LPApplication.purchaseRequestInProgress);
        // nothing paid: the paywall stays and the account is not premium
        assertTrue(UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        assertEquals(0, stored(me.login).getInt("elite"));
    }

    @Test
    public void walletRefillIsAnsweredUnpaid() throws Exception {
        cacheProductDetails();
        ApiClient me = account("bc", "Marina", 2);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        openMyProfile(home).root.findViewById(R.id.refill_wallet).performClick();

        View wallet = screen(WalletFragment.class).root;
        // A fresh account starts with 0 units.
        assertEquals(string(R.string.str_wallet_total_units, 0), shown(wallet, R.id.wallet_title));
        LinearLayout rows = wallet.findViewById(R.id.wallet_items);
        // Four rows, one per wallet pack.
        assertEquals(4, rows.getChildCount());
        // The buy tap needs billing and the in-app details ready, or there would be no product to
        // launch.
        waitFor("billing", () -> LPApplication.isGoogleVendingReady && LPApplication.isSKUInappDetailsReady);
        rows.getChildAt(2).findViewById(R.id.buy).performClick();

        // Row 2 launches the SKU at index 2, so the toast is matched against that SKU.
        String pack = LPApplication.GOOGLE_SKU_LIST[2];
        waitFor("billing's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(pack));
        assertEquals("wallet", LPApplication.purchaseServiceName);
        // The balance kept by the server stays 0.
        assertEquals(0, stored(me.login).getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
    }

    @Test
    public void aPaidServiceOpensTheWalletForThatService() throws Exception {
        cacheProductDetails();
        ApiClient me = account("bg", "Marina", 2);
        // The meeting is created through the API, so the boost button on My profile has a meeting
        // to raise.
        int meetingId = me.call("meeting_create", "type", 1, "form", 1).getInt("id_meet");
        // the meetings screen keeps the id of the own meeting
        Settings.setCurrentMeetingId(meetingId);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        View boost = openMyProfile(home).root.findViewById(R.id.btn_boost_profile);
        assertEquals(View.VISIBLE, boost.getVisibility());
        boost.performClick();

        View wallet = screen(WalletFragment.class).root;
        // The wallet opened for a service shows that service's name and its price on two lines,
        // not the unit total.
        assertEquals(string(R.string.str_units_for_service, string(R.string.str_units_for_service_up)) + "\n"
                + string(R.string.str_units_for_service_price), shown(wallet, R.id.wallet_title));
        waitFor("billing", () -> LPApplication.isGoogleVendingReady && LPApplication.isSKUInappDetailsReady);
        ((LinearLayout) wallet.findViewById(R.id.wallet_items)).getChildAt(0).findViewById(R.id.buy).performClick();
        // Row 0 maps to the first in-app SKU.
        String pack = LPApplication.GOOGLE_SKU_LIST[0];
        waitFor("billing's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(pack));
        // the purchase was for raising this meeting
        assertEquals("meeting_up", LPApplication.purchaseServiceName);
        // The meeting id travels in the purchase parameters under "id", as a string.
        assertEquals(String.valueOf(meetingId), LPApplication.getValueFromNVP(LPApplication.purchaseStatParams, "id"));
    }

    @Test
    public void videoContactPaywallOffersPremiumOrWalletBothAnsweredUnpaid() throws Exception {
        cacheProductDetails();
        ApiClient me = account("bd", "Marina", 2);
        ApiClient stranger = account("be", "Oleg", 1);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        // The paywall's purchase buttons need Google Play billing ready.
        waitFor("billing", () -> LPApplication.isGoogleVendingReady);

        // no contact with this user yet: the call button asks to pay for the contact
        chat(home, stranger.login);
        // Without a mutual like, the video-call menu item opens the paywall instead of a call.
        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        View premium = screen(PremiumFragment.class).root;
        // The pay source is stored as a string holding the PAY_CONTACT number.
        assertEquals(String.valueOf(PaySource.PAY_CONTACT.getPaySourceNumber()), Settings.getLastPaysourceNumber());
        // The premium card is selected when the paywall opens.
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_card_selected).getVisibility());
        premium.findViewById(R.id.btn_continue).performClick();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.premium_items_layout).getVisibility());
        // Three subscription plans are listed.
        assertEquals(3, ((RecyclerView) premium.findViewById(R.id.premium_items)).getAdapter().getItemCount());
        premium.findViewById(R.id.btn_continue_premium).performClick();
        // the 7-day plan is preselected
        String weekly = LPApplication.GOOGLE_SKU_SUBS_LIST[0];
        waitFor("billing's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(weekly));
        assertEquals("elite", LPApplication.purchaseServiceName);
        // After billing's answer, the app returns to the chat.
        screen(CurrentChatFragment.class);

        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        premium = screen(PremiumFragment.class).root;
        // Choosing the wallet card switches the next step to the four unit packs.
        premium.findViewById(R.id.wallet_card).performClick();
        premium.findViewById(R.id.btn_continue).performClick();
        assertEquals(View.VISIBLE, premium.findViewById(R.id.wallet_items_layout).getVisibility());
        assertEquals(4, ((RecyclerView) premium.findViewById(R.id.wallet_items)).getAdapter().getItemCount());
        premium.findViewById(R.id.btn_continue_wallet).performClick();
        String pack = LPApplication.GOOGLE_SKU_LIST[0];
        waitFor("billing's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(pack));
        // A pack bought from this paywall is recorded as paying for the contact, not as a wallet
        // refill.
        assertEquals("contact_add", LPApplication.purchaseServiceName);
        // the contact paid for is among what the purchase will confirm
        assertEquals(stranger.login, LPApplication.getValueFromNVP(LPApplication.purchaseStatParams, "login"));

        assertEquals(0, stored(me.login).getInt("elite"));
        assertEquals(0, stored(me.login).getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
        // Asked through the API, the stranger's profile still does not allow a video call.
        assertEquals(0, me.call("profile", "login", stranger.login).getJSONObject("profile").getInt("is_allow_video_call"));
    }

    @Test
    public void afterSignInNoSubscriptionIsMovedAndTheTrialIsOffered() throws Exception {
        ApiClient me = account("bf", "Marina", 2);
        // Signing in through the login screen, not openHome, follows the real path: login, splash,
        // home.
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_login)).setText(me.login);
        ((EditText) login.findViewById(R.id.user_password)).setText(PASSWORD);
        login.findViewById(R.id.login_auth_btn_ok).performClick();
        // The login screen starts the splash activity asynchronously, so the test polls for the
        // started intent.
        waitFor("the splash screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Permission prompts stay unanswered, so the splash screen must go on without them.
        leavePermissionRequestsUnanswered(splash);
        waitFor("the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent homeIntent = shadowOf(splash).getNextStartedActivity();
        // Building the home activity from the splash intent keeps any extras the splash screen
        // passed on.
        Robolectric.buildActivity(UserHomeActivity.class, homeIntent).setup();

        // five seconds after the sign-in the trial offer opens
        screen(GooglePurchaseFragment.class);
        // The account has no subscription to move.
        assertNull(LPApplication.getInstance().renewableSubscription);
        // The opened paywall is recorded with origin "promotrial".
        assertEquals("promotrial", LPApplication.getValueFromNVP(LPApplication.purchaseStatParams, "origin"));
        assertEquals(0, stored(me.login).getInt("elite"));
        // The stored account shows elite_trial 1 while elite stays 0.
        assertEquals(1, stored(me.login).getInt("elite_trial"));
    }
}
