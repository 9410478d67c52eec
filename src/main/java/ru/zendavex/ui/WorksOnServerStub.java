/*
 * Blocking screen for a server-side status; its handler resets status to 0 and restarts from
 * SplashActivity.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;

public class WorksOnServerStub extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works_on_server);
        Log.v("TEST", "Start WorksOnServerStub");
    }

    /**
     * Takes a View so the layout can call it on click; finish keeps Back from returning here.
     */
    public void recreateHome(View v) {
        LPApplication.getInstance().setApplicationStatus(0);
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
}
