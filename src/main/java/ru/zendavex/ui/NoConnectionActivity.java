/*
 * Screen shown while offline; its retry handler leaves the screen only once a connection is back.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;

public class NoConnectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }

    /**
     * Does nothing while offline. With application status 2 or higher, analytics user data is set
     * and the application's splash intent is started; below that a plain SplashActivity starts. In
     * both cases this screen then finishes.
     */
    public void recreateHome(View view) {
        if (LPApplication.getInstance().getAccountService().isOnline(false)) {
            if (LPApplication.getInstance().getApplicationStatus() >= 2) {
                Intent homeIntent = LPApplication.getInstance().getSplashIntent();
                LPApplication.getInstance().setUserDataForAnalytics();
                startActivity(homeIntent);
            } else {
                Intent intent = new Intent(NoConnectionActivity.this, SplashActivity.class);
                startActivity(intent);
            }

            finish();
        }
    }
}
