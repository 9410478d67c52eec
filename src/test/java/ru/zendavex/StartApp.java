/*
 * Runs a full start in Robolectric: an optional sign-in through the account service, then
 * SplashActivity, then each activity started in turn until none is started. The last screen's
 * decor view is then drawn into a bitmap and written as a PNG. The expected screen is
 * SplashActivity without an account and UserHomeActivity with one.
 */
package ru.zendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.chance.dating.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Starts the app as Android does (LPApplication, then the launcher SplashActivity) against the
 * stand-in servers, follows it to the screen it reaches, prints that screen and saves a
 * screenshot of it to target/start-screen.png. With -Daccount=login:password that account
 * (registered on the stand-in server when new) is signed in first, as LoginMainActivity does.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("account");
        if (account != null && !account.isEmpty()) {
            // A limit of 2 keeps a password that contains ':' whole.
            String[] loginPassword = account.split(":", 2);
            try {
                // The login also serves as the display name, and the sex is 1.
                ApiClient.register(loginPassword[0], loginPassword[1], loginPassword[0], 1);
            } catch (IllegalStateException alreadyThere) {
                // an existing account signs in as it is
            }
            // The session is stored before the splash runs, so the splash goes on to the home
            // screen.
            assertTrue(LPApplication.getInstance().getAccountService()
                    .authUser(loginPassword[0], loginPassword[1], false, false, false, null, null).ok);
        }
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        leavePermissionRequestsUnanswered(splash);
        // The splash either starts another activity or shows its login button; either means it has
        // decided.
        waitFor("the splash screen to decide", () -> shadowOf(splash).peekNextStartedActivity() != null
                || splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
        Activity screen = splash;
        Intent next;
        // getNextStartedActivity consumes each intent, so the loop ends at the first screen that
        // starts nothing; each activity is built with the intent that started it.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Gives the new screen's work time to settle before it is checked for a further start.
            idle(2000);
            leavePermissionRequestsUnanswered(screen);
        }
        idle(2000);
        String name = screen.getClass().getSimpleName();
        if (screen instanceof SplashActivity) {
            name += " with the login and registration buttons";
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreenshot overrides the output path.
        File file = new File(System.getProperty("screenshot", "target/start-screen.png"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + name + " (screenshot: " + file.getAbsolutePath() + ")");
        // Without an account the start must stay on the splash; with one it must reach the home
        // screen.
        assertEquals(account == null || account.isEmpty() ? SplashActivity.class : UserHomeActivity.class, screen.getClass());
    }
}
