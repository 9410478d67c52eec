/*
 * Runs the optional photo step of registration. The main button opens a gallery-or-camera menu, or
 * cancels an upload that is running and cancelable. The inherited upload callbacks switch the
 * screen between uploading, failed and finished states. On success the avatar is shown as a circle
 * and the home intent starts two seconds later. Skip, back and a 1 from a child all end this
 * activity with result 1.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Photo;

public class CreateUserMasterActivity4 extends BaseUploadPhotoActivity {
    private final static String TAG = "CreateUserMasterActivity4";
    /**
     * Request code checked in onActivityResult; only a result of 1 with it is passed up.
     */
    private final static int CHILD = 1;

    private Activity mActivity;
    private ImageView userAvatarImage;
    private ProgressBar photoLoadingProgress;
    private Button createButton;
    private Button skipButton;
    private String gender;
    private View uploadButton;
    private int avatarSize;
    private boolean avatarIsReady;
    private String photoURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LPApplication.sendFireBaseEvent("scr_reg_photo", null);

        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account_master_4);
        mActivity = this;

        // Every exit path written here replaces this with 1, so the caller sees a cancel only if
        // the activity ends some other way.
        setResult(Activity.RESULT_CANCELED);

        userAvatarImage = (ImageView) findViewById(R.id.user_avatar_icon);
        // 140 dp in pixels, used for both sides of the circular avatar.
        avatarSize = LPApplication.getInstance().convertDPtoPX(140);

        Bundle bundle = getIntent().getExtras();

        // user is an inherited field; its mainAlbum becomes the upload target when a menu item is
        // chosen.
        user = LPApplication.getInstance().getAccountService().getUser();

        photoLoadingProgress = (ProgressBar) findViewById(R.id.photo_loader_progress);
        photoLoadingProgress.setVisibility(View.GONE);
        photoLoadingProgress.getIndeterminateDrawable().setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
        createButton = (Button) findViewById(R.id.upload_and_go_app_btn);

        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                LPApplication.hideSoftKeyboard(mActivity, 0);

                // Taps are dropped while the inherited flag is off. The next line switches it off,
                // with 500 as the second argument.
                if (!isAllowItemClick()) {
                    return;
                }

                setAllowItemClick(false, 500);

                // The menu opens when there is no task, or when the current task is not
                // cancelable. Only a running cancelable task turns the button into a cancel
                // action.
                if (currentUploadingTask == null || !currentUploadingTask.isCancelable()) {

                    PopupMenu popup = new PopupMenu(mActivity, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // The album is set before either picker opens, so both sources upload
                            // into the user's main album.
                            preSelectedAlbumToUpload = user.mainAlbum;
                            switch (item.getItemId()) {
                                case R.id.select_from_gallery:
                                    openGallery();
                                    break;

                                case R.id.take_camera_shot:
                                    openCamera();
                                    break;
                            }
                            return true;
                        }
                    });

                    LPApplication.getInstance().showStyledPopupMenu(popup);
                } else {

                    // Cancellation is posted to the handler instead of running inside the click.
                    // Clearing the task reference makes the next tap open the menu again.
                    new Handler().post(new Runnable() {
                        public void run() {
                            currentUploadingTask.lpCancel();
                            LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                            createButton.setAlpha(0.5f);
                            photoLoadingProgress.setVisibility(View.GONE);
                            currentUploadingTask = null;
                        }
                    });
                }
            }
        });

        OnClickListener skipClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip goes straight to the home intent and reports 1 to the caller.
                Intent intent = LPApplication.getInstance().getUserHomeIntent();
                startActivity(intent);
                setResult(1);
                finish();
            }
        };

        skipButton = (Button) findViewById(R.id.skip_upload_and_go_app_btn);
        skipButton.setOnClickListener(skipClickListener);
    }





    @Override
    public void onPhotoUploadFinished(final Photo photo) {
        photoLoadingProgress.setVisibility(View.GONE);
        // Clearing the task returns the main button to menu mode. Both buttons are hidden, so
        // re-enabling the main one restores its state but not its visibility.
        currentUploadingTask = null;
        avatarIsReady = true;
        createButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        createButton.setEnabled(true);
        createButton.setAlpha(1f);
        // The home intent starts 2000 ms later, after the avatar below has been requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = LPApplication.getInstance().getUserHomeIntent();
                startActivity(intent);
                setResult(1);
                finish();
            }
        }, 2000);


        ImageLoaderHelper.getInstance().setCircleAvatar(
                null,
                userAvatarImage,
                false,
                avatarSize, avatarSize, null, false, 300,
                photo.getImage640x480(),
                null
        );

        LPApplication.sendFireBaseEvent("photo_uploaded", null);
    }

    @Override
    public void onPhotoUploadFailed(String message) {
        Log.e("TEST", "onPhotoUploadFailed");
        currentUploadingTask = null;
        photoLoadingProgress.setVisibility(View.GONE);
        // Both buttons come back with retry and next labels, so the user can pick another photo or
        // move on.
        createButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        createButton.setText(R.string.str_reload_image);
        skipButton.setText(R.string.str_create_user_next_button);
        createButton.setEnabled(true);
        createButton.setAlpha(1f);
        avatarIsReady = false;

        Bundle params = new Bundle();
        // message must not be null here. It is cut to at most 95 characters for the event: 120
        // characters become the first 95, while 40 stay whole.
        params.putString("code", message.substring(0, Math.min(message.length(), 95)));
        LPApplication.sendFireBaseEvent("photo_app_error", params);
    }

    @Override
    public void onPhotoUploadStarted() {
        // Both buttons are hidden during the upload, so only the progress bar shows.
        createButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        photoLoadingProgress.setVisibility(View.VISIBLE);
        createButton.setEnabled(false);
        createButton.setAlpha(0.5f);
        avatarIsReady = false;
    }

    private boolean avatarInUpdatingState = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHILD && resultCode == 1) {
            setResult(1);
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports 1 and starts the home intent, so it leads home and not to the previous
        // form. The result is set to 1 both before and after super.
        setResult(1);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
        Intent intent = LPApplication.getInstance().getUserHomeIntent();
        startActivity(intent);
        setResult(1);
        finish();
    }
}
