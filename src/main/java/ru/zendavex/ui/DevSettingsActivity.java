/*
 * Hosts the developer menu: it sets its layout, looks up a frame view, and replaces the contents
 * of a container view with a new DevMenuFragment on every onCreate.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chance.dating.R;

public class DevSettingsActivity extends BaseActivity {
    private static final String TAG = "DevSettingsActivity";

    public FrameLayout frame;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_settings);
        initGui();
        showFragment();
    }
    private void showFragment() {
        FragmentManager fM = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fM.beginTransaction();
        // The container id comes from a library's R class, not the app's; a view with that id must
        // exist in the layout, or the fragment manager throws when attaching.
        fragmentTransaction.replace(com.lokalise.sdk.R.id.container, new DevMenuFragment(), null);
        // Commits even after state has been saved, at the cost of the transaction possibly being
        // lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }
    private void initGui() {
        frame = (FrameLayout) findViewById(R.id.profile_root);
    }
}
