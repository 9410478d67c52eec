/*
 * Shows the profile of the person who sent a geo chat message and lets the viewer ask to get
 * acquainted with them or complain about them. setGeoChatMessage must be called before the view is
 * created, because onCreateView starts getUserData and both button handlers read the chat id and
 * user id from that message. The profile request runs in the background and stores an OtherUser in
 * user; setUserInfo then binds it to the views and picks an avatar source. onResume reconfigures
 * the host activity's action bar and hides its bottom menu.
 */
package ru.zendavex.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatUserProfileFragment extends BaseFragment {
	/**
	 * Stays null until a profile request succeeds; setUserInfo does nothing while it is null.
	 */
	private OtherUser user;
	private ImageView userAvatar;
	private TextView userName;
	private ImageView userSexIcon;
	private TextView karmaValue;
	private ImageView karmaIcon;
	private TextView complainUser;
	private Button requestPerson;

	public final static int MENU_ID_USER_PROFILE_HEADER = 1;

	/**
	 * Read from the dimen resource when the field is initialised; the generated-icon branch
	 * shrinks the avatar view to a third of this.
	 */
	private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.other_user_profile_avatar_size);

	/**
	 * Source of the chat and user ids, a fallback avatar URL and the blamed flag.
	 */
	private GeoChatMessage geoChatMessage;

	@Override
	public void cleanUp() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        LPApplication.sendGoogleAnalyticsScreenView("Profile_view");

		// Inflated with a null parent and published to UserHomeActivity before its menu indicator
		// is rebuilt.
		root = inflater.inflate(R.layout.fragment_geo_chat_user_profile, null);
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

		karmaValue = (TextView) root.findViewById(R.id.carma_value);
		userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
		userSexIcon = (ImageView) root.findViewById(R.id.user_sex);
		karmaIcon = (ImageView) root.findViewById(R.id.karma_icon);
		userName = (TextView) root.findViewById(R.id.profile_header_name);

		requestPerson = (Button) root.findViewById(R.id.request_person_button);
		requestPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button stays disabled until the response arrives, so repeated taps cannot
				// send duplicate requests; onPostExecute re-enables it whatever the outcome.
				v.setEnabled(false);
				LPAsyncTask asyncTask = new LPAsyncTask<Void, Void, LPResponse>(null) {
					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService().geoChatDatingUser(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
					}

					@Override
					protected void onPostExecute(LPResponse lpResponse) {
						super.onPostExecute(lpResponse);
						// Success shows a fixed toast, errno 4 shows the server's error text, and
						// any other failure shows nothing.
						if (lpResponse.ok) {
							LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
						} else if (lpResponse.errno == 4) {
							LPApplication.getInstance().showToast(lpResponse.strErr.toString());
						}
						v.setEnabled(true);						
					}
				};
				asyncTask.executeInThreadPool();
			}
		});

		complainUser = (TextView) root.findViewById(R.id.complain_user_button);
        complainUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LPAsyncTask asyncTask = new LPAsyncTask<Void, Void, LPResponse>(null) {
					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService().geoChatBlockUser(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
					}

					@Override
					protected void onPostExecute(LPResponse lpResponse) {
						super.onPostExecute(lpResponse);
						if (lpResponse.ok) {
							LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
							// Saving the blamed flag hides the complain button the next time this
							// message's profile is shown.
							geoChatMessage.blamed = true;
							geoChatMessage.save();
						} else {
							LPApplication.getInstance().showToast(lpResponse.strErr.toString(), Toast.LENGTH_LONG);
						}
					}
				};
				asyncTask.executeInThreadPool();

                // Navigation back happens right after the task starts, so the result toast appears
                // after leaving this screen.
                UserHomeActivity.getInstance().onBackPressed();
			}
		});
		getUserData();

		return root;
	}

	private void refreshAndUpdateUi() {
		if (getActivity() == null) {
			return;
		}
		setUserInfo();
	}

	private void setUserInfo() {
		if (user == null) {
			return;
		}
		String name = user.getName();

        // Non-familiar users and users without a name are shown as anonymous. For example, age 25
        // gives "<anonymous>, 25", and age 0 adds no suffix.
        if(name == null || user.getName().isEmpty() || user.familiar == 0)
			name = new StringBuilder()
					.append(LPApplication.getInstance().getString(R.string.str_other_anonymous_user))
					.append(user.age > 0 ? ", " + user.age : "")
					.toString();
		else {
			name = new StringBuilder()
					.append(user.getName().trim())
					.append(user.age > 0 ? ", " + user.age : "")
					.toString();
		}

		userName.setText(name);
		// A sexId of 1 selects the male icon; every other value selects the female one.
		userSexIcon.setImageResource(user.sexId == 1 ? R.drawable.icon_sex_male : R.drawable.icon_sex_female);
		karmaValue.setText(LPApplication.getInstance().getString(R.string.str_other_profile_karma, user.karma));
		// Only negative karma gets the negative icon, so zero counts as positive.
		karmaIcon.setImageResource(user.karma < 0 ? R.drawable.icon_negative_karma : R.drawable.icon_positive_karma);

		// Avatar order is: the profile's geo chat URL, drawn as a mosaic while not familiar; then
		// the message's URL copied into user.avatarURL; then a generated icon for a non-negative
		// user id.
		if (user.geoChatAvatarURL != null && !user.geoChatAvatarURL.isEmpty()) {
			if (user.familiar == 0) {
				ImageLoaderHelper.getInstance().setCircleMozaicAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, 0, 8, user.geoChatAvatarURL, null);
			} else {
				ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, user.geoChatAvatarURL, null);
			}
		} else if (geoChatMessage.avaurl != null && !geoChatMessage.avaurl.isEmpty()) {
			user.avatarURL = geoChatMessage.avaurl;
			ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, null, null);
		} else if (geoChatMessage.user_id >= 0) { // default icons
			// The drawable name is "geo_chat_" plus the icon id, looked up in the package named by
			// a string resource.
			userAvatar.setImageResource(LPApplication.getInstance().getResources().getIdentifier("geo_chat_" + GeoChatMessage.getIconResourceId(geoChatMessage.user_id), "drawable", LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
			// mutate() gives this view its own drawable state, so the colour set on the next line
			// does not change other users of round_background.
			userAvatar.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.round_background).mutate());
			((GradientDrawable) userAvatar.getBackground()).setColor(GeoChatMessage.getIconColor(geoChatMessage.user_id));
			// Integer division, so a 300 px avatar becomes 100 px.
			userAvatar.getLayoutParams().width = avatarSize / 3;
			userAvatar.getLayoutParams().height = avatarSize / 3;
		}

		// familiar above zero means the users already know each other, so the request button is
		// hidden.
		requestPerson.setVisibility(user.familiar > 0 ? View.GONE : View.VISIBLE);
		complainUser.setVisibility(geoChatMessage.blamed ? View.GONE : View.VISIBLE);
	}

	@Override
	public String getActionBarTitle() {
		// Empty title while attached to an activity, null when detached.
		if (getActivity() != null) {
			return "";
		}
		return null;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onBackEvent() {
		// Rebinds the cached user without sending a new request.
		refreshAndUpdateUi();
	}

	private void getUserData() {
		LPAsyncTask asyncTask = new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				// Cleared before super.onPreExecute() runs.
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				LPResponse response = LPApplication.getInstance().getAccountService().getOtherUserProfile(geoChatMessage.parentGeoChat.chat_id, geoChatMessage.user_id);
				Log.v("TEST", "response:" + response.jsResponse);
				// user is assigned on the background thread only on success. Parse exceptions are
				// ignored, so user keeps whatever fields were set before the failure.
				if (response.ok) {
					user = new OtherUser();
					try {
						user.updateUserData(response.jsResponse.optJSONObject("profile"));
					} catch (Exception e) {
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(LPResponse lpResponse) {
				super.onPostExecute(lpResponse);
				// Runs on the main thread for any response; setUserInfo returns early if no user
				// was loaded.
				setUserInfo();
			}
		};
		asyncTask.executeInThreadPool();
	}

	public void setGeoChatMessage(GeoChatMessage message) {
		geoChatMessage = message;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar setup is reapplied on every resume.
		setupActionBar();
	}
	
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		// Opaque white as ARGB.
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		
		// The bottom menu is hidden only if the activity has one.
		if(UserHomeActivity.getInstance().bottomMenuView!=null){
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}
		
		// Asks the activity to rebuild its options menu for this screen.
		getActivity().supportInvalidateOptionsMenu();
	}
}
