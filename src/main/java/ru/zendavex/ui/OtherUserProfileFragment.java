/*
 * Shows another member's profile page: a square photo pager with position dots, then name, age,
 * zodiac, location, status, selected profile attributes and preference chips, plus like, chat and
 * meeting buttons and a manage menu. The shown user is set through setUser, which prefers the
 * locally stored row. onCreateView then starts background loads of the full profile with albums
 * and of the member's current meeting, and their completions redraw through updateUI and
 * updatePhotoUI. The integer mode steers behaviour: 6 shows the account's own user and skips the
 * profile, album and meeting loads, 7 can redirect to the purchase screen, 1 hides chat and 3
 * hides the menu. The busyNow flag and the inherited click permission keep a like or menu action
 * from starting twice.
 */
package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.ProfilePhotoViewPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.manager.sympathy.IManagerSympathyCallback;
import ru.zendavex.manager.sympathy.SympathyManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.analytics.PaySource;
import ru.zendavex.view.LPViewPager;

/**
 * Отдельная страница чужого профиля
 **/
public class OtherUserProfileFragment extends ViewUserFragment
{
	public static final String TAG = "OtherUserProfileFragment";
	public static final int MENU_ID_POPUP_MENU = 101;
	/**
	 * Screen width in pixels, read once when the class is initialised. The pager becomes a square
	 * of this side, and the scroll content is padded down by it so the details start near the
	 * photo's bottom edge.
	 */
	public static int avatarSize = LPApplication.getInstance().displayMetrics.widthPixels;

	private int PROFILE_HEIGHT_THRESHOLD;

	ProfilePhotoViewPagerAdapter userAlbumPhotoAdapter;
	LPViewPager photoPager;
	private ImageButton btnLike;
	private ImageButton btnChat;

	private AbstractUser user;

	private View header;
	private int photosNumber = 0;

	private Activity mContext;

	private TextView dots[];
	private LinearLayout dotsLayout;

	private boolean busyNow=false;
	/**
	 * Display mode. The default 2 takes none of the special branches below. setUser, onCreateView
	 * and initButtons all read it, so it must be set before any of them runs.
	 */
	private int mode = 2;
	
	/**
	 * Source feed type, -1 by default. Only the mode 7 paywall check in loadUserProfile reads it,
	 * and there types 18 and 14 are exempt.
	 */
	private int feedType = -1;
	
	private Album allPhotos = new Album(false);

	// data for meet
	private int currentMeetingId = 0;
	/**
	 * These three are written by the background part of checkCurrentMeeting and read on the UI
	 * thread in its completion. A meeting id of 0 means no meeting was found, so the meeting views
	 * are not revealed. Answer status 0 lets the user join, 1 and 3 show a disabled state, and 2
	 * offers to leave.
	 */
	private int currentMeetingType = 0;
	private int currentMeetingAnswerStatus = 0;
	private ChipGroup chipGroup;
	private View preferencesTitle;
	private View btnChatContainer;
	private Button meetUser;

	/**
	 * Set only through setParentFragment. It is handed to the photo adapter when the view is
	 * created and is told of each finished like when it is a DatingsFragment.
	 */
	private BaseFragment parentFragment;

	public void setMode(int mode) {
		this.mode = mode;
	}
	@Override
	public int getMode() {
		return mode;
	}
	public void setFeedType(int feedType) {
		this.feedType = feedType;
	}

	/**
	 * Outside mode 6 this looks the user up by uid in the local database. A stored row wins over
	 * the passed object and has its ORM-backed data reinitialised. Otherwise the passed user is
	 * saved first, which gives it the database id that onSaveInstanceState writes out. Because of
	 * the mode check, setMode has to be called before this for mode 6 to skip storage.
	 */
	public void setUser(AbstractUser user) {
		if (mode != 6) {
			OtherUser existedUser = (OtherUser) new Select()
					.from(OtherUser.class).where("uid = ?", user.uid)
					.executeSingle();
			if (existedUser != null) {
				existedUser.initORMData();
				this.user = existedUser;
			} else {
				this.user = user;
				user.saveUser();
			}
		} else {
			this.user = user;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		PROFILE_HEIGHT_THRESHOLD =  avatarSize;
		Log.e(TAG, "onCreateView");

		// Restores only when no user was passed in and the bundle holds the id written by
		// onSaveInstanceState. The mode check here uses the current mode, and the saved mode is
		// read afterwards. A saved mode 6 (the own profile's preview) takes the own user instead.
		// Otherwise, if the stored row is gone, user stays null.
		if (mode != 6
				&& savedInstanceState != null
				&& savedInstanceState.containsKey("other_user_id")
				&& user == null) {
			final OtherUser existedUser = Model.load(OtherUser.class,
					savedInstanceState.getLong("other_user_id", 0));
			if (existedUser != null) {
				existedUser.initORMData();
				user = existedUser;
			}
			mode = savedInstanceState.getInt("mode");
			if (mode == 6)
				user = LPApplication.getInstance().getAccountService().getUser();
		}

		// The profile and album refresh starts before the layout is inflated. Its results are
		// applied later through updateUI and updatePhotoUI in the task's completion.
		if (mode != 6) {
			loadUserProfile();
		}

		root = inflater.inflate(R.layout.fragment_other_user_profile, null);

		mContext = getActivity();
		LPApplication.sendFireBaseEvent("scr_profile", null);
		UserHomeActivity.currentInflatedRoot = root;

		// инициализация адаптера
		photoPager = (LPViewPager) root.findViewById(R.id.user_album);
		// parentFragment is passed as it is at this moment, so setParentFragment must be called
		// before the view is created for the adapter to see it.
		userAlbumPhotoAdapter = new ProfilePhotoViewPagerAdapter(mContext, parentFragment, photoPager, R.drawable.img_upload_photo_stub);

		photoPager.getLayoutParams().width = avatarSize;
		photoPager.getLayoutParams().height = avatarSize;
		photoPager.setAdapter(userAlbumPhotoAdapter);

		dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);
		View scrollView = root.findViewById(R.id.scroll_container);
		// A top padding of one screen width minus 36 dp lets the details start 36 dp above the
		// bottom of the square photo. For example, a 1080 px wide screen at density 3 gives 1080 −
		// 108 = 972 px.
		scrollView.setPadding(0,
								avatarSize-LPApplication.getInstance().convertDPtoPX(36),
								0,0);

		ViewPager.OnPageChangeListener pageChangeListener =  new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Each page change rebuilds every dot and highlights the newly selected
					// position.
					setupBottomDots(userAlbumPhotoAdapter.getCount(),position);
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			};
		photoPager.addOnPageChangeListener(pageChangeListener);

		meetUser = (Button) root.findViewById(R.id.meet_user_btn);
		// Below API 16 only the deprecated setBackgroundDrawable is available. Both branches pick
		// the blue button for the romantic user type and the red one otherwise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			meetUser.setBackgroundDrawable(LPApplication.getInstance().getResources()
					.getDrawable(LPApplication.getInstance().isUserRomanticType() ? R.drawable.rounded_blue_button:R.drawable.rounded_red_button));
		} else {
			meetUser.setBackground(LPApplication.getInstance().getResources()
					.getDrawable(LPApplication.getInstance().isUserRomanticType() ? R.drawable.rounded_blue_button:R.drawable.rounded_red_button));
		}

		if (mode != 6) {
			checkCurrentMeeting();
		}

		// The order matters. updatePhotoUI needs the adapter built above, and updateUI reaches
		// setLikeFABState, which uses btnLike, so initButtons must run before updateUI.
		updatePhotoUI();
		initButtons();
		updateUI();
		// Mode 3 reports its own analytics event; every other mode reports the main profile event.
		LPApplication.sendFireBaseEvent(mode == 3
				? "game_show_extend_profile"
				: "profile_show_main", null);
		return root;
	}

	/**
	 * Fetches the member's meetings and, when there is one, the account's answer to the first of
	 * them. On success and while attached, it reveals the meeting block and configures the button
	 * from the answer status. It runs again after the user leaves a meeting, so the block is
	 * redrawn from the server's state.
	 */
	private void checkCurrentMeeting()
	{
		new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... args) {
				// Only the first meeting in the list is used. When a meeting is found, the
				// returned response is the answer-status one, so a failed status request keeps the
				// block hidden even though the meeting exists.
				LPResponse out = LPApplication.getInstance().getAccountService().getUserMeeting(user.login);
				JSONArray meetings = out.jsResponse.optJSONArray("meetings");
				if (meetings!=null && meetings.length()>0) {
					JSONObject meeting = meetings.optJSONObject(0);
					if (meeting != null) {
						currentMeetingId = meeting.optInt("id");
						currentMeetingType = meeting.optInt("type");
						out = LPApplication.getInstance().getAccountService().getMyAnswerStatus(String.valueOf(currentMeetingId));
						if (out.ok) {
							currentMeetingAnswerStatus = out.jsResponse.optInt("status", 0);
							Log.d(TAG, "currentMeetingAnswerStatus = " + currentMeetingAnswerStatus);
						}
					}
				}
				return out;
			}

			@Override
			protected void onPostExecute(LPResponse out) {
				super.onPostExecute(out);
				Log.v("TEST", "currentMeetingId:"+currentMeetingId);
				if (out.ok && currentMeetingId>0 && isAdded()) {
					meetUser.setVisibility(View.VISIBLE);
					root.findViewById(R.id.meet_container).setVisibility(View.VISIBLE);
					String[] meetTypesArray = getResources().getStringArray(R.array.meeting_data);
					// The type is bounds-checked against the title array before indexing. A
					// profile-specific string named str_meeting_type_<type>_for_profile replaces
					// the array entry when it exists, since getIdentifier returns 0 when it does
					// not. For example, type 2 looks up str_meeting_type_2_for_profile and the
					// drawable meeting_icon_2.
					if (currentMeetingType>=0 && currentMeetingType<meetTypesArray.length) {
						String package_name_for_resources = mContext.getResources().getString(R.string.package_name_for_resources);
						int id_for_meet = mContext.getResources().getIdentifier("str_meeting_type_" + currentMeetingType + "_for_profile", "string", package_name_for_resources);
						String meetTitle = meetTypesArray[currentMeetingType];
						if (id_for_meet>0) {
							meetTitle = mContext.getString(id_for_meet);
						}
						((ImageView)root.findViewById(R.id.meet_icon)).setImageResource(
							getActivity().getResources().getIdentifier("meeting_icon_" + currentMeetingType, "drawable", getActivity().getResources().getString(R.string.package_name_for_resources)));
						((TextView)root.findViewById(R.id.meet_text)).setText(LPApplication.getInstance().getString(R.string.str_profile_want_to_meet_user, meetTitle.toLowerCase()));
					}
					// Status 0 allows joining, 1 and 3 disable the button with their own text, and
					// 2 offers leaving. Any other value leaves the button as it was.
					if (currentMeetingAnswerStatus==0) {
						meetUser.setText(R.string.str_profile_meet_user);
						meetUser.setEnabled(true);
						meetUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LPApplication.sendFireBaseEvent("meet_yes", null);
								new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
									@Override
									protected void onPreExecute() {
										showDialog = false;
										super.onPreExecute();
									}
									@Override
									protected LPResponse doInBackground(Void... args) {
										// On success the button switches to the status 1 text and
										// is disabled, the same state the status 1 branch shows,
										// without refetching.
										return LPApplication.getInstance().getAccountService().subscribeMeeting(String.valueOf(currentMeetingId));
									}
									@Override
									protected void onPostExecute(LPResponse out) {
										super.onPostExecute(out);
										if (out.ok) {
											meetUser.setText(R.string.str_profile_meet_user_status_1);
											meetUser.setEnabled(false);
										}
									}
								}.executeInThreadPool();
							}
						});
					} else
					if (currentMeetingAnswerStatus==1) {
						meetUser.setText(R.string.str_profile_meet_user_status_1);
						meetUser.setEnabled(false);
					} else
					if (currentMeetingAnswerStatus==2) {
						meetUser.setText(R.string.str_profile_meet_user_status_2);
						// This branch does not change the enabled state, so the button keeps
						// whatever state it already had.
						meetUser.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LPApplication.sendFireBaseEvent("meet_no", null);
								new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
									@Override
									protected void onPreExecute() {
										showDialog = false;
										super.onPreExecute();
									}
									@Override
									protected LPResponse doInBackground(Void... args) {
										return LPApplication.getInstance().getAccountService().unsubscribeMeeting(String.valueOf(currentMeetingId));
									}
									@Override
									protected void onPostExecute(LPResponse out) {
										super.onPostExecute(out);
										if (out.ok) {
											meetUser.setText(R.string.str_profile_meet_user);
											meetUser.setEnabled(true);
											// The status is reset locally and then refetched, so
											// the meeting block is rebuilt from the server's new
											// answer.
											currentMeetingAnswerStatus = 0;
											checkCurrentMeeting();
										}
									}
								}.executeInThreadPool();
							}
						});
					} else
					if (currentMeetingAnswerStatus==3) {
						meetUser.setText(R.string.str_profile_meet_user_status_3);
						meetUser.setEnabled(false);
					}
				}
			}
		}.executeInThreadPool();
	}

	/**
	 * Reloads the profile and then the albums on a background thread, and the stored row is
	 * updated only when the profile request succeeds. Only the album response decides whether the
	 * completion redraws. A failed profile load followed by a successful album load therefore
	 * still redraws with whatever the user object holds.
	 */
	public void loadUserProfile() {
		new LPAsyncTask<Void, Void, LPResponse>(null) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}
			@Override
			protected LPResponse doInBackground(Void... args) {
				// profile
				LPResponse response = LPApplication.getInstance().getAccountService().loadOtherUserProfile(user);
				if (response.ok) {
					user.saveUser();
				}
				response = LPApplication.getInstance().getAccountService().loadAllAlbum(user);
				return response;
			}
			@Override
			protected void onPostExecute(LPResponse response) {
				super.onPostExecute(response);
				if (response.ok && user != null && UserHomeActivity.getInstance() != null) {
					// In mode 7 the profile stays only if the feed type is 18 or 14, either the
					// account or the member is a star, or both likes are 1. Otherwise this screen
					// is popped, the purchase screen is opened, the pay source is reported and
					// nothing is redrawn. For example, ownLike 1, usrLike 0, no stars and feed
					// type 5 lead to the purchase screen.
					if (mode == 7
							&& feedType != 18
							&& feedType != 14
							&& !LPApplication.getInstance().getAccountService().getUser().isStar
							&& !((OtherUser) user).isStar
							&& (((OtherUser) user).ownLike != 1 || ((OtherUser) user).usrLike != 1)) {
						UserHomeActivity.getInstance().onBackPressed();
						UserHomeActivity.addFragment(
								new GooglePurchaseFragment(),
								"ru.zendavex.ui.GooglePurchaseFragment", false);
						LPApplication
								.getInstance()
								.getAccountService()
								.sendPaySource(
										PaySource.PREMIUM_FROM_MY_PROFILE);
						return;
					}
					updateUI();
					updatePhotoUI();
				}
			}
		}.executeInThreadPool();
	}

	/**
	 * Установка инормации о текущем пользователе
	 */
	private void setUserInfo(View root) {
		// isAdded guards the getResources and getActivity calls below, which need the fragment
		// attached to an activity.
		if (user != null && isAdded()) {
			// сет имени
			String userName = user.getName()!=null ?
					user.getLtrName().trim()
					+ ", "
					+ ( mode != 6 ? user.age:user.getAge() )
					: "имя неизвестно";

			TextView tvDescription = (TextView) root.findViewById(R.id.profile_header_name);
			tvDescription.setText(userName);

			// установка поля зодиак
			TextView zodiacNameTextView = (TextView) root.findViewById(R.id.zodiac_name);
			ImageView zodiacIconImageView = (ImageView) root.findViewById(R.id.zodiac_icon);
			// A zodiac of 0 or less hides both the name and the icon. INVISIBLE keeps their layout
			// space, so the rows around them do not shift.
			if(user.zodiac > 0) {
				final String zodiacName = user.getZodiacName();
				zodiacNameTextView.setText(zodiacName);

				final int zodiacIndex = user.getZodiacResId();
				zodiacIconImageView.setImageResource(zodiacIndex);

				zodiacNameTextView.setVisibility(View.VISIBLE);
				zodiacIconImageView.setVisibility(View.VISIBLE);
			} else {
				zodiacNameTextView.setVisibility(View.INVISIBLE);
				zodiacIconImageView.setVisibility(View.INVISIBLE);
			}


			TextView location = (TextView) root.findViewById(R.id.location_tv);
			String distanceString = LPApplication.getInstance().getDistanceText(user.distance);
			// The distance is dropped in mode 6 or when its text is null or empty, and the comma
			// appears only when both city and distance are present. For example, city "City" with
			// "3 km" gives "City, 3 km", an empty city gives "3 km", and mode 6 gives just "City".
			distanceString = ((mode == 6) || (distanceString == null) || distanceString.isEmpty()) ? "" : distanceString;
			String userLocation =
					(!user.cityName.isEmpty() ?
							(user.cityName +
									((mode == 6) || (distanceString == null) || distanceString.isEmpty() ? "" : ", ")) : "")
							+ distanceString;
			location.setText(userLocation);

			TextView header = (TextView) root.findViewById(R.id.profile_header_status_text);
			TextView descriptionHeader = (TextView) root.findViewById(R.id.profile_header_status_text_header);
			String userStatus = user.getStatus().toString();
			// An empty status hides both the status text and its heading.
			if (userStatus.length() > 0) {
				header.setText(userStatus);
				header.setVisibility(View.VISIBLE);
				descriptionHeader.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.GONE);
				descriptionHeader.setVisibility(View.GONE);
			}

			// Only OtherUser carries like data; in mode 6 the button is hidden later anyway.
			if(user instanceof OtherUser) setLikeFABState(((OtherUser) user).ownLike == 1);

			// Each value comes from the user's "me" block. A null value hides both the value view
			// and its label.
			String orient = getAttStringValue("me", "orient");
			setUserDataText(R.id.str_my_profile_meet_value_2, orient);
			String sexrole = getAttStringValue("me", "sexrole");
			setUserDataText(R.id.str_my_profile_meet_value_3, sexrole);
			String appear = getAttStringValue("me", "appear");
			setUserDataText(R.id.str_my_profile_meet_value_5, appear);
			String colorscin = getAttStringValue("me", "colorscin");
			setUserDataText(R.id.str_my_profile_meet_value_6, colorscin);
			String identity = getAttStringValue("me", "identity");
			setUserDataText(R.id.str_my_profile_meet_value_7, identity);
			String sport = getAttStringValue("me", "sport");
			setUserDataText(R.id.str_my_profile_meet_value_8, sport);

			preferencesTitle = root.findViewById(R.id.preferences_title);
			chipGroup = (ChipGroup) root.findViewById(R.id.preferences_items);
			// The chips are cleared first because setUserInfo runs on every updateUI. The two
			// resource arrays are read in parallel, so profile_preferences_ids needs at least as
			// many entries as profile_preferences. A chip is added only when the user's tags
			// contain its id, and the title shows only if at least one chip was added. The chips
			// are checkable but not clickable, so they only display.
			chipGroup.removeAllViews();
			String[] values = getResources().getStringArray(R.array.profile_preferences);
			int[] tagIds = getResources().getIntArray(R.array.profile_preferences_ids);
			boolean isChipAdded = false;

			for (int i = 0; i < values.length; i++) {
				Chip chip = new Chip(new ContextThemeWrapper(getActivity(), com.lokalise.sdk.R.style.Base_Theme_MaterialComponents_Light));
				int tagId = tagIds[i];
				chip.setText(values[i]);
				chip.setTag(tagId);
				chip.setCheckable(true);
				chip.setCheckedIconEnabled(false);
				chip.setClickable(false);

				if (user.tags.indexOf(tagId) > -1) {
					chipGroup.addView(chip);
					isChipAdded = true;
				}
			}

			preferencesTitle.setVisibility(isChipAdded ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Relies on the layout placing each value's label directly before the value view in the same
	 * parent, because the child at index − 1 is shown or hidden together with the value. The value
	 * view must therefore not be its parent's first child.
	 */
	private void setUserDataText(int viewId, String value) {
		TextView textView = (TextView) root.findViewById(viewId);
		ViewGroup textViewParent = (ViewGroup) textView.getParent();
		int index = textViewParent.indexOfChild(textView);
		textView.setVisibility(value == null ? View.GONE : View.VISIBLE);
		((ViewGroup) textView.getParent()).getChildAt(index - 1).setVisibility(value != null ? View.VISIBLE : View.GONE);
		textView.setText(value);
	}

	/**
	 * Looks up the attribute definition in the profile schema and the user's own value in the same
	 * block. If the block exists but the attribute is absent, the value "0" is converted instead.
	 * Any exception, such as a schema block that is not there, is logged and yields null. Null or
	 * empty results come back as null, which setUserDataText treats as "hide this row".
	 */
	private String getAttStringValue(String blockName, String attName) {
		String ret = null;
		try {
			ProfileAttrAbstract attr = ProfileManager.getBlocks().get(blockName).getElements().get(attName);
			UserBlock myblock = user.getBlocksMap().get(blockName);
			if (myblock != null && attr != null) {
				UserBlockAttr battr = myblock.getAttribut(attName);
				if (battr == null) {
					battr = new UserBlockAttr(attName, String.valueOf(0));
				}
				ret = attr.convertValueToString(user, battr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret == null || ret.isEmpty() ? null : ret;
	}

	/**
	 * Flattens the main album followed by every other album into one list, so the first page shows
	 * the first main-album photo. The stub resource is set before the photos so the adapter can
	 * fall back on the user's default stub. The dots are rebuilt with position 0 highlighted.
	 */
	@SuppressLint("NewApi")
	public synchronized void updatePhotoUI() {
		ArrayList<Photo> allUserPhotos = new ArrayList<Photo>();
		allUserPhotos.addAll(user.mainAlbum.photos);
		for(Album album : user.albums) {
			allUserPhotos.addAll(album.photos);
		}
		userAlbumPhotoAdapter.setPhotoStubResId(LPApplication.getInstance().getDefaultBigPhotoStubResId(user));
		userAlbumPhotoAdapter.clearPhotos();
		userAlbumPhotoAdapter.setPhotos(allUserPhotos);
		userAlbumPhotoAdapter.setUser(user);
		userAlbumPhotoAdapter.notifyDataSetChanged();
		setupBottomDots(userAlbumPhotoAdapter.getCount(),0);
	}

	@Override
	public synchronized void updateUI() {
		// Nothing is drawn until a user is known.
		if (user == null) return;
		setUserInfo(root);
	}

	// Установка состояния кнопки лайка
	@SuppressLint("NewApi")
	private void setLikeFABState(boolean ownLike) {
		if(ownLike) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				btnLike.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_red_button));
			} else {
				btnLike.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.circle_red_button));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				btnLike.getDrawable().setTint(Color.WHITE);
			} else {
				btnLike.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				btnLike.setBackgroundDrawable(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_stroke));
			} else {
				btnLike.setBackground(LPApplication.getInstance().getResources().getDrawable(R.drawable.button_circle_white_with_stroke));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				btnLike.getDrawable().setTintList(null);
			} else {
				btnLike.getDrawable().clearColorFilter();
			}
		}
	}

	/**
	 * Добавление обработчика нажатия на кнопки
	 */
	private void initButtons() {
		btnLike = (ImageButton) root.findViewById(R.id.button_like);
		// A click sends "2" when the member is already liked and "1" otherwise. The click
		// permission withdrawn here is restored only by the like callbacks.
		btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// проверка
				if(busyNow || user == null) return;
				// защита от повторного нажатия на кнопки
				setAllowItemClick(false);
				// запускаем процесс пролайкивания пользователя
				like(((OtherUser) user).isLike() ? "2" : "1");
			}
		});
		btnChat = (ImageButton) root.findViewById(R.id.button_chat);
		btnChatContainer = root.findViewById(R.id.button_chat_container);
		// Mode 1 removes the chat container from the layout and hides the button itself.
		if (mode == 1) {
			btnChatContainer.setVisibility(View.GONE);
		}
		btnChat.setVisibility((mode == 1) ? View.INVISIBLE : View.VISIBLE);
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Withdrawing click permission after pushing the chat screen keeps a quick second
				// tap from pushing it again.
				if (isAllowItemClick()) {
					CurrentChatFragment chatFragment = new CurrentChatFragment();
					chatFragment.setOtherUser((OtherUser) OtherUserProfileFragment.this.user);
					UserHomeActivity.addFragment(
							chatFragment,
							"ru.zendavex.ui.CurrentChatFragment", false);
					setAllowItemClick(false);
					LPApplication.sendFireBaseEvent("profile_message", null);
				}
			}
		});
		// In mode 6 there is nobody to like or message, so both buttons are hidden while still
		// keeping their space.
		if(mode == 6) {
			btnLike.setVisibility(View.INVISIBLE);
			btnChat.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void addPreDrawListener() {
		if (preDrawListener == null) {
			preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (mode != 6) {
						View descrContainer = root.findViewById(R.id.profile_header_container);
						Rect descRect = new Rect();
						descrContainer.getGlobalVisibleRect(descRect);
						int descrBottom = descRect.bottom;
						btnLike.getGlobalVisibleRect(descRect);
						int btnTop = descRect.top;
						// When the header's bottom edge on screen lies below the like button's
						// top, the bottom padding becomes screen height − descrBottom + overlap +
						// default margin. For example, a height of 1920, descrBottom 1500, btnTop
						// 1400 and a margin of 48 give 420 + 100 + 48 = 568 px.
						if (descrBottom > btnTop) {
							descrContainer.setPadding(
									descrContainer.getPaddingLeft(),
									descrContainer.getPaddingTop(),
									descrContainer.getPaddingRight(),
									LPApplication.displayMetrics.heightPixels-descrBottom
											+(descrBottom-btnTop)
											+ LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.default_margin) );
						}
						// By this point descRect holds the like button's bounds, so its top is
						// what gets logged.
						Log.v("TEST", "descBottom:"+descrBottom+" btnChat:"+descRect.top);
					}
					root.getViewTreeObserver()
							.removeOnPreDrawListener(preDrawListener);
					// Returning true lets the current draw go ahead.
					return true;
				}
			};
		}
	}

	/**
	 * пролайкивание участника чата
	 */
	private void like(final String likeNum) {
		String wtf = TAG;
		Log.e(wtf, "start like:"+likeNum);
		// Nothing is sent without a user login or a vote value.
		if (user == null || user.login == null || likeNum == null) return;
		busyNow = true;
		Log.e(wtf, "start like, likeNum "+likeNum+" user.ownLike:"+((OtherUser) user).ownLike);
		// запускаем процесс пролайкивания пользователя
		SympathyManager sympathyManager = new SympathyManager();

		sympathyManager.voteSympathy(mContext, new IManagerSympathyCallback() {
			@Override
			public void onFinish(String messageOut) {
				((OtherUser) user).ownLike = Integer.valueOf(messageOut);

				Log.e(TAG, "end like, user.ownLike " + ((OtherUser) user).ownLike);
				if (((OtherUser) user).ownLike == 1 && ((OtherUser) user).usrLike == 1) {
					UserHomeActivity.getInstance().showMutualSympathyPopup((OtherUser) user);
				}
				setLikeFABState(((OtherUser) user).ownLike == 1);
				LPApplication.sendFireBaseEvent("profile_like", null);

				busyNow = false;
				setAllowItemClick(true);
				if (parentFragment != null && parentFragment instanceof DatingsFragment) {
					((DatingsFragment)parentFragment).voteByOuterFragment((OtherUser) user, Integer.valueOf(likeNum));
				}
				btnLike.requestLayout();
			}

			@Override
			public void onException(LPResponse response) {
				busyNow = false;
				// Принудительно разрешить нажатие по кнопке
				setAllowItemClick(true);
			}
		}, user.login, likeNum, String.valueOf(0));
	}

	/**
	 * Hides the given view 250 ms later on the UI thread. It does nothing when the fragment has no
	 * activity.
	 */
	private void hideLoadingProgress(final View roundLike) {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				roundLike.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        roundLike.setVisibility(View.INVISIBLE);
                    }
                }, 250);
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The manage item appears only when the user is known and the mode is neither 3 nor 6.
		if(getActivity() != null && user != null && mode != 3 && mode != 6) {
			menu.add(0, MENU_ID_POPUP_MENU, 0, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile))
					.setIcon(R.drawable.ic_more_menu_white)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are ignored while clicks are disallowed or no user is set.
		if (user == null
				|| !isAllowItemClick()) {
			return false;
		}
		switch (item.getItemId()) {
			case MENU_ID_POPUP_MENU:
				if(busyNow) {
					return false;
				}
				// The popup is anchored to the view found in the activity under the menu item's
				// id. Of block and unblock, only the one matching the member's current block state
				// is kept.
				PopupMenu popup = new PopupMenu(mContext, getActivity().findViewById(item.getItemId()));
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.manage_user_menu, popup.getMenu());
				popup.getMenu().removeItem(R.id.user_to_favorite);
				popup.getMenu().removeItem(R.id.user_from_favorite);
				if(((OtherUser) user).isBlocked()) {
					popup.getMenu().removeItem(R.id.user_block);
				} else {
					popup.getMenu().removeItem(R.id.user_unblock);
				}
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.user_to_favorite:
							case R.id.user_from_favorite:
								// Sends "fav" to add or "res" otherwise, and flips isFavourite on
								// success. busyNow holds from onPreExecute to onPostExecute, so
								// the menu ignores selects while the request runs.
								new LPAsyncTask<String, Void, String>(null) {
									private LPResponse response = null;
									@Override
									protected void onPreExecute() {
										showDialog = false;
										setCancelable(false);
										super.onPreExecute();
										busyNow = true;
									}
									@Override
									protected String doInBackground(String... params) {
										response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
										if (response.ok) {
											((OtherUser) user).isFavourite = !((OtherUser) user).isFavourite;
											((OtherUser) user).isBlocked = false;
											((OtherUser) user).isDeleted = false;
										} else {
											Log.e(TAG, "errno "+response.errno+", "+response.strErr);
										}
										return null;
									}
									@Override
									protected void onPostExecute(String result) {
										super.onPostExecute(result);
										if (getActivity() != null) {
											getActivity().invalidateOptionsMenu();
										}
										busyNow = false;
									}
								}.execute(new String[] { user.login, item.getItemId() == R.id.user_to_favorite ? "fav":"res" });
								break;
							// Sends "blk" to block or "res" to unblock. On success it flips
							// isBlocked and clears the favourite and deleted flags, and the
							// options menu is rebuilt when the task finishes.
							case R.id.user_block:
							case R.id.user_unblock:
								new LPAsyncTask<String, Void, String>(null) {
									private LPResponse response = null;
									@Override
									protected void onPreExecute() {
										showDialog = false;
										setCancelable(false);
										super.onPreExecute();
										busyNow = true;
									}
									@Override
									protected String doInBackground(String... params) {
										response = LPApplication.getInstance().getAccountService().moveToDir(params[0], params[1]);
										if (!response.ok) {
											Log.e(TAG, "errno "+response.errno+", "+response.strErr);
										} else {
											((OtherUser) user).isBlocked = !((OtherUser) user).isBlocked;
											((OtherUser) user).isFavourite = false;
											((OtherUser) user).isDeleted = false;
										}
										return null;
									}
									@Override
									protected void onPostExecute(String result) {
										super.onPostExecute(result);
										if (getActivity() != null) {
											getActivity().invalidateOptionsMenu();
										}
										busyNow = false;
									}
								}.execute(new String[] { user.login, item.getItemId() == R.id.user_block ? "blk":"res" });
								break;
							case R.id.user_show_complain:
								// Opens the complaint screen for this member's login.
								ComplainsFragment fragmentToComplain = new ComplainsFragment();
								fragmentToComplain.setLogin(user.login);
								UserHomeActivity.addFragment(fragmentToComplain, "ru.zendavex.ui.ComplainsFragment", false);
								break;
						}
						return true;
					}
				});
				popup.show();
				break;
		}
		return false;
	}


	/**
	 * Recreates one bullet view per page, all white at half opacity, then colours the selected one
	 * with the user type colour. Zero pages leave the row empty. The 0.5 alpha also applies to the
	 * selected dot, since it is set on every dot.
	 */
	private void setupBottomDots(int counter,int position) {
        dots = new TextView[counter];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(Color.WHITE);
            dots[i].setAlpha(0.5f);
            dotsLayout.addView(dots[i]);
        }
        if (dots.length > 0) {
        	dots[position].setTextColor(LPApplication.getInstance().getUserTypeColor());
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only when the user has a database id. The mode is saved with it so
		// onCreateView can restore both.
		if (user != null && user.getId() != null) {
			outState.putLong("other_user_id", user.getId());
			outState.putInt("mode", mode);
		}
	}

	@Override
	public void onBackEvent() {
		setupActionBar();
		if (user != null && mode != 6) {
			loadUserProfile();
		}
	}

	@Override
	public void onResume() {
		// The action bar is reset on every resume, and the pre-draw listener is attached again so
		// the header padding is recomputed for the current layout.
		super.onResume();
		setupActionBar();
		addPreDrawListener();
		root
				.getViewTreeObserver()
				.addOnPreDrawListener(preDrawListener);
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Настройка тулбара для текущего фрагмента
	 */
	@SuppressWarnings("ConstantConditions")
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
		UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null) UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		UserHomeActivity.getInstance().getSupportActionBar().show();
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Must be called before onCreateView so the photo adapter receives the parent; like results
	 * are also forwarded to it.
	 */
	public void setParentFragment(DatingsFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	@Override
	public String getActionBarTitle() {
		// The title stays empty so only the photo and the back arrow show in the bar.
		return "";
	}
}
