/*
 * Drives the login flows through the real activities against the test API server, then checks the
 * Settings, cookies, local database and server state each flow leaves behind. Password login
 * starts from the splash screen's Login button. Social login launches the authorization activity
 * directly with an intent naming the network, plus either a token and user id or the web-login
 * flag. Logout and deletion go through Datings, the own profile and its settings. Activities a
 * screen starts are picked up with started and launched by hand, so each test moves one step at a
 * time and waits for every asynchronous result before asserting.
 */
package ru.zendavex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.LoginSocialAuthorizationActivity;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.ProfileSettingsFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;

/**
 * Login with login and password (wrong password, captcha), social login, logging out and
 * deleting the account.
 */
public class LoginTest extends StartFlow {

    /** The login screen, opened from the splash screen's Login button. */
    private static LoginMainActivity openLogin() {
        // The splash screen starts the login screen for a result, so the intent is read with
        // getNextStartedActivityForResult and launched by hand.
        SplashActivity splash = splash();
        waitForButtons(splash);
        splash.findViewById(R.id.login_btn).performClick();
        Intent login = shadowOf(splash).getNextStartedActivityForResult().intent;
        forgetStarted();
        return launch(LoginMainActivity.class, login).get();
    }

    /**
     * Fills both fields and taps OK. The outcome arrives asynchronously, so callers wait for a
     * toast or a started activity afterwards.
     */
    private static void submit(LoginMainActivity screen, String login, String password) {
        ((EditText) screen.findViewById(R.id.user_login)).setText(login);
        ((EditText) screen.findViewById(R.id.user_password)).setText(password);
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
    }

    // login with login and password

    @Test
    public void loginOpensHomeAndOffersTheTrialWithoutPaying() throws Exception {
        String login = login("li");
        ApiClient.register(login, PASSWORD, "Lina", 2);
        LoginMainActivity screen = openLogin();
        submit(screen, login, PASSWORD);

        // A successful login returns RESULT_OK, restarts the app through the splash screen and
        // stores both the login and the password in Settings.
        Intent restart = started(SplashActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(login, Settings.getLastUserLogin());
        assertEquals(PASSWORD, Settings.getLastUserLogin2());

        // The splash is launched from the recorded intent and starts the home screen. Since the
        // user has no paid status, home shows the purchase fragment for the trial.
        launch(SplashActivity.class, restart);
        ActivityController<UserHomeActivity> home = launch(UserHomeActivity.class, started(UserHomeActivity.class));
        assertEquals(login, LPApplication.getInstance().getAccountService().getUser().login);
        waitFor("the trial paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        assertFalse(home.get().isFinishing());
    }

    @Test
    public void missingOrWrongPasswordKeepsTheLoginScreen() throws Exception {
        String login = login("lw");
        ApiClient.register(login, PASSWORD, "Lora", 2);
        LoginMainActivity screen = openLogin();

        // An empty password is rejected on the device with the app's own string. A wrong one goes
        // to the server and comes back with the server's message.
        submit(screen, login, "");
        waitForToast(screen.getString(R.string.err_username_password_null));

        submit(screen, login, "secret2");
        waitForToast("Wrong login or password");
        // Neither failure leaves the screen, starts an activity or stores a User row in the local
        // database.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(new Select().from(User.class).executeSingle());
    }

    @Test
    public void afterThreeWrongPasswordsTheCaptchaCodeLetsTheUserIn() throws Exception {
        String login = login("lc");
        ApiClient.register(login, PASSWORD, "Lada", 2);
        LoginMainActivity screen = openLogin();
        // Each try is awaited by the toast count rising above the count read just before it, so
        // every submit finishes before the next one starts.
        for (int i = 0; i < 3; i++) {
            int toasts = ShadowToast.shownToastCount();
            submit(screen, login, "wrong" + i);
            waitFor("wrong try " + i, () -> ShadowToast.shownToastCount() > toasts);
        }
        // After three failures, even the right password is answered with the captcha popup held in
        // LPApplication.currentPopupWindow.
        submit(screen, login, PASSWORD);
        waitFor("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        LPPopupWindow popup = LPApplication.currentPopupWindow;
        View ok = waitForCaptchaPicture(popup);

        // a wrong code brings a new picture in the same popup
        String firstToken = captchaToken(screen);
        // The real code is read from the test server's store by the token the screen holds. Adding
        // one modulo 10000 and padding to four digits gives a wrong code of the same shape: 0427
        // becomes 0428, and 9999 becomes 0000.
        String code = TestApp.api().getStore().captchaCode(firstToken);
        ((EditText) popup.getContentView().findViewById(R.id.activity_captcha_code))
                .setText(String.format(Locale.US, "%04d", (Integer.parseInt(code) + 1) % 10000));
        ok.performClick();
        // A rejected code replaces the screen's captchaToken while the same popup stays open, so
        // the wait compares against the first token.
        waitFor("a new captcha", () -> !firstToken.equals(captchaToken(screen)));
        assertTrue(popup.isShowing());
        ok = waitForCaptchaPicture(popup);

        ((EditText) popup.getContentView().findViewById(R.id.activity_captcha_code))
                .setText(TestApp.api().getStore().captchaCode(captchaToken(screen)));
        ok.performClick();
        waitFor("the popup to close", () -> !popup.isShowing());

        // Once the popup closes, the fields still hold the login and the right password, so
        // pressing OK again now signs the user in.
        screen.findViewById(R.id.login_auth_btn_ok).performClick();
        started(SplashActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(login, LPApplication.getInstance().getAccountService().getUser().login);
    }

    /** Waits for the captcha picture to load and returns the OK button it enables. */
    private static View waitForCaptchaPicture(LPPopupWindow popup) {
        // OK is enabled only after the picture has loaded, so all three conditions are awaited
        // together.
        View content = popup.getContentView();
        ImageView picture = content.findViewById(R.id.activity_captcha_picture);
        View ok = content.findViewById(R.id.activity_captcha_btn_ok);
        waitFor("the captcha picture", () -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null && ok.isEnabled());
        return ok;
    }

    /**
     * Reads the login screen's private captchaToken field by reflection. A renamed or missing
     * field fails the test with IllegalStateException.
     */
    private static String captchaToken(LoginMainActivity screen) {
        try {
            Field field = LoginMainActivity.class.getDeclaredField("captchaToken");
            field.setAccessible(true);
            return (String) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // social login

    private static Intent social(int network) {
        // Builds the intent for the social authorization screen with the network constant as
        // PARAM_SOCIAL. Callers add the token and user id extras, or the web-login flag.
        return new Intent(RuntimeEnvironment.getApplication(), LoginSocialAuthorizationActivity.class)
                .putExtra(LoginSocialAuthorizationActivity.PARAM_SOCIAL, network);
    }

    @Test
    public void socialTokenOfANewUserReturnsTheRegistrationData() {
        // The nanoTime suffix makes the user id one the server has not seen, so the user is
        // treated as new.
        String userId = "vk" + System.nanoTime();
        LoginSocialAuthorizationActivity screen = launch(LoginSocialAuthorizationActivity.class,
                social(LoginSocialAuthorizationActivity.VK_SOCIAL)
                        .putExtra(LoginSocialAuthorizationActivity.EXP_TOKEN, "token-" + userId)
                        .putExtra(LoginSocialAuthorizationActivity.EXP_USER_ID, userId)
                        .putExtra(LoginSocialAuthorizationActivity.EXP_USER_EMAIL, "vera@mail.example")).get();
        waitFor("the screen to finish", screen::isFinishing);
        // A new social user finishes with LOGIN_SOCIAL_NEW_USER. The result intent carries the
        // flag, the network's display name and the e-mail as the login for registration.
        assertEquals(LoginSocialAuthorizationActivity.LOGIN_SOCIAL_NEW_USER, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        assertTrue(data.getBooleanExtra("social_auth", false));
        assertEquals("ВКонтакте", data.getStringExtra("social_name"));
        assertEquals("vera@mail.example", data.getStringExtra("login"));
        // the session the server handed out is the app's session now
        assertNotNull(LPCookieManager.getInstance().getSession());
        // errno 0 from getUserInfo shows that the session now answers requests.
        assertEquals(0, LPApplication.getInstance().getAccountService().getUserInfo().errno);
    }

    @Test
    public void socialTokenOfAKnownUserSignsItIn() throws Exception {
        // A separate client first binds this network user id to a registered account, with its own
        // iphonecrc value. The app then presents a different token for the same id.
        String userId = "ok" + System.nanoTime();
        ApiClient owner = new ApiClient();
        owner.call("api_token");
        // The server-side id of the network is looked up in OSYS_SERVER_IDS by the network
        // constant.
        owner.call("oauth_token", "osys", LoginSocialAuthorizationActivity.OSYS_SERVER_IDS[LoginSocialAuthorizationActivity.ODNOCLASSNIKI_SOCIAL],
                "access_token", "t1", "user_id", userId);
        JSONObject registered = owner.call("register", "name", "Olga", "sex", 2, "birthday", "1/1/1990", "city", 4400,
                "time", System.currentTimeMillis() / 1000, "iphonecrc", "other-device-" + userId);
        assertEquals(0, registered.optInt("errno"));

        LoginSocialAuthorizationActivity screen = launch(LoginSocialAuthorizationActivity.class,
                social(LoginSocialAuthorizationActivity.ODNOCLASSNIKI_SOCIAL)
                        .putExtra(LoginSocialAuthorizationActivity.EXP_TOKEN, "t2")
                        .putExtra(LoginSocialAuthorizationActivity.EXP_USER_ID, userId)).get();
        waitFor("the screen to finish", screen::isFinishing);
        // The result code is still LOGIN_SOCIAL_NEW_USER, yet initUser succeeds and returns the
        // login registered above, so the session now belongs to that account.
        assertEquals(LoginSocialAuthorizationActivity.LOGIN_SOCIAL_NEW_USER, shadowOf(screen).getResultCode());
        assertTrue(LPApplication.getInstance().getAccountService().initUser().ok);
        assertEquals(registered.getString("login"), LPApplication.getInstance().getAccountService().getUser().login);
    }

    @Test
    public void socialWebLoginTakesTheSessionFromTheRedirect() throws Exception {
        LoginSocialAuthorizationActivity screen = launch(LoginSocialAuthorizationActivity.class,
                social(LoginSocialAuthorizationActivity.VK_SOCIAL).putExtra(LoginSocialAuthorizationActivity.EXP_USE_OLD_WEB_AUTH, true)).get();
        // With EXP_USE_OLD_WEB_AUTH set, the screen loads the server's social web page in its
        // WebView instead of sending a token.
        WebView web = screen.findViewById(R.id.login_social_auth_webview);
        waitFor("the network's login page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("a-social_web"));

        // the page (without the app's cookies) redirects back with the session in the fragment
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read. The session is all text
        // after sess= to the end, and it differs from the app's current session.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        String session = redirect.substring(redirect.indexOf("sess=") + 5);
        assertNotEquals(session, LPCookieManager.getInstance().getSession());

        // The redirect is handed to the WebView client by hand. The client adopts that session as
        // the app's cookie and finishes with LOGIN_SOCIAL_USER_EXISTS.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        waitFor("the screen to finish", screen::isFinishing);
        assertEquals(LoginSocialAuthorizationActivity.LOGIN_SOCIAL_USER_EXISTS, shadowOf(screen).getResultCode());
        assertEquals(session, LPCookieManager.getInstance().getSession());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("social_auth", false));
    }

    @Test
    public void refusedVkPermissionClosesTheWebLogin() {
        LoginSocialAuthorizationActivity screen = launch(LoginSocialAuthorizationActivity.class,
                social(LoginSocialAuthorizationActivity.VK_SOCIAL).putExtra(LoginSocialAuthorizationActivity.EXP_USE_OLD_WEB_AUTH, true)).get();
        WebView web = screen.findViewById(R.id.login_social_auth_webview);
        waitFor("the network's login page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("a-social_web"));
        // A redirect whose fragment reports access_denied closes the screen with RESULT_CANCELED
        // during the call itself, so no wait is needed.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.example/blank.html#error=access_denied&error_reason=user_denied");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    // logging out and deleting the account

    /** Datings' avatar → own profile → ⚙ settings. */
    private static ProfileSettingsFragment openProfileSettings(UserHomeActivity home) {
        // The own-profile entry is an action view in the toolbar, so its view is clicked rather
        // than the menu item. The settings item is clicked through the activity's options menu
        // once the profile view exists.
        waitFor("the datings menu", () -> UserHomeActivity.fragment instanceof DatingsFragment
                && home.toolbar.getMenu().findItem(DatingsFragment.MENU_ID_MY_PROFILE) != null);
        home.toolbar.getMenu().findItem(DatingsFragment.MENU_ID_MY_PROFILE).getActionView().performClick();
        waitFor("the own profile", () -> UserHomeActivity.fragment instanceof MyProfileInfoFragment
                && UserHomeActivity.fragment.getView() != null);
        idle(300);
        shadowOf(home).clickMenuItem(MyProfileInfoFragment.MENU_ID_PROFILE_SETTINGS);
        waitFor("the settings", () -> UserHomeActivity.fragment instanceof ProfileSettingsFragment
                && UserHomeActivity.fragment.getView() != null);
        return (ProfileSettingsFragment) UserHomeActivity.fragment;
    }

    private static void confirm() {
        // Presses the positive button of the most recent alert dialog, which must be showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers the action in the given session, as the server sees it. */
    private static JSONObject inSession(String session, String action) throws Exception {
        // Posts to the action with only the given session cookie, outside the app's client, so the
        // server's view of that session is seen directly.
        HttpURLConnection c = (HttpURLConnection) new URL(TestApp.api().getBaseUrl() + "a-" + action).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Cookie", "ext_session=" + session);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        // The whole body is read before it is parsed as one UTF-8 JSON object.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheStart() throws Exception {
        String login = login("lo");
        ApiClient.register(login, PASSWORD, "Olya", 2);
        UserHomeActivity home = home(login, PASSWORD).get();
        String session = LPCookieManager.getInstance().getSession();
        ProfileSettingsFragment settings = openProfileSettings(home);

        settings.getView().findViewById(R.id.user_logout).performClick();
        confirm();
        Intent restart = started(SplashActivity.class);
        assertTrue(home.isFinishing());
        // After logout, the old session gets errno 1 from the server, the local User table is
        // empty and the restarted splash shows its buttons.
        assertEquals(1, inSession(session, "myprofile").optInt("errno"));
        assertEquals(0, new Select().from(User.class).count());
        waitForButtons(launch(SplashActivity.class, restart).get());
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() throws Exception {
        String login = login("dl");
        ApiClient.register(login, PASSWORD, "Dasha", 2);
        // The last login is set first, so the test can check that deleting the account clears it
        // to an empty string.
        Settings.setLastUserLogin(login);
        UserHomeActivity home = home(login, PASSWORD).get();
        ProfileSettingsFragment settings = openProfileSettings(home);

        settings.getView().findViewById(R.id.user_delete).performClick();
        confirm();
        Intent restart = started(SplashActivity.class);
        assertTrue(home.isFinishing());
        assertEquals("", Settings.getLastUserLogin());
        // errno 2 from a fresh login with the old password shows the account is gone from the
        // server.
        assertEquals(2, new ApiClient().call("login", "login", login, "password", PASSWORD).optInt("errno"));
        waitForButtons(launch(SplashActivity.class, restart).get());
    }

    @Test
    public void aRefusedDeletionIsShownAndTheAccountStays() throws Exception {
        String login = login("dr");
        ApiClient.register(login, PASSWORD, "Dina", 2);
        UserHomeActivity home = home(login, PASSWORD).get();
        ProfileSettingsFragment settings = openProfileSettings(home);
        // The session is signed out on the server first, so the delete request fails with an auth
        // error shown as a toast. The app still returns to the splash, and the account can still
        // log in.
        inSession(LPCookieManager.getInstance().getSession(), "logout");

        settings.getView().findViewById(R.id.user_delete).performClick();
        confirm();
        waitForToast("Authorization required");
        started(SplashActivity.class);
        assertEquals(0, new ApiClient().call("login", "login", login, "password", PASSWORD).optInt("errno"));
    }
}
