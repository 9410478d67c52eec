/*
 * Runs the screen for creating a new geo chat or editing an existing one: the user types a name,
 * picks a cover from a horizontal list or uploads a photo from camera or gallery, then submits.
 * When the view is built, a random system cover and its colour are picked; a saved state overrides
 * that choice, and edit mode then fills the fields from the edited chat. Submitting disables the
 * inputs and sends a create or edit request in the background. The result then leads back to the
 * previous screen, to a payment request, or to re-enabled inputs and a toast. Callers must call
 * setMode, and setEditGeochat for edit mode, before the view is created.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.HorizontalRecyclerViewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Fields such as root, context, bitmap, parentFragment and preSelectedAlbumToUpload, and
 * openCamera and openGallery, are not declared here and come from BaseUploadPhotoFragment.
 */
public class GeoChatCreateFragment extends BaseUploadPhotoFragment {

	public final static int MENU_CHANGE_GEO_CHAT_COLOR = 1;    
	public static final int GEO_CHAT_MODE_STANDART=0;
	public static final int GEO_CHAT_MODE_WITH_RESTRICTIONS=1;
	public static final int GEO_CHAT_MODE_EDIT=2;
	/**
	 * Starts at 0, which is GEO_CHAT_MODE_STANDART, unless setMode or a saved state changes it;
	 * the code here only ever tests it against GEO_CHAT_MODE_EDIT.
	 */
	private int mode;

	public static final int SEARCH_SEX_IGNORE = 0; 
	public static final int SEARCH_SEX_MALE = 1; 
	public static final int SEARCH_SEX_FEMALE = 2; 
	public static final int SEARCH_SEX_BOTH = 3; 

	private static final String TAG = "MapViewFragment";


	private ImageView photoBackground;
	private ImageView photoBackgroundUnder;

	Bitmap bitmapUnder;

	private Context mContext;	
	/**
	 * Set through curentCoverIndex and passed as the last argument to both the create and the edit
	 * request; it stays 0 if nothing calls that method.
	 */
	private int curentCover;

	/**
	 * Index into GeoChat.chatColors, always taken as systemCoverId % 8, so it stays in 0..7 for a
	 * non-negative cover position.
	 */
	private int currentChatColorIndex = 0;
	/**
	 * Zero-based cover position; coverMap is read with key systemCoverId+1, so position 0 shows
	 * the cover stored under key 1.
	 */
	private int systemCoverId = 0;
	/**
	 * 0 means no uploaded cover, a photo id after a successful upload, or -1 in edit mode when the
	 * chat already has a custom cover URL; the value is sent with the request as is.
	 */
	private int customUploadedCoverId = 0;
	private GeoChat editGeochat;
	private RecyclerView horizontalRecyclerView;
	/**
	 * Starts at construction time, so updateCover ignores calls made in the first 400 ms.
	 */
	private long lastCoverChangedTime = System.currentTimeMillis();
	/**
	 * Karma cost shown in the popup when an edit response asks for payment but gives no karmacost.
	 */
	private int minKarmaToEditChat = 20;
	EditText chatName;

	/**
	 * Names longer than this can still be typed, but the counter turns red and submitting is
	 * refused.
	 */
	private static final int MAX_CHAT_NAME_LENGTH = 128;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPhotoUploadStarted() {};

	@Override
	public void onPhotoUploadFinished(Photo photo) {
		// A null photo leaves the current cover and the stored upload id unchanged.
		if (photo != null) {
			Log.v("TEST", "photo:" + photo.id);
			customUploadedCoverId = photo.id;
			chatName.setBackgroundColor(Color.TRANSPARENT);
			chatName.requestFocus();
			LPApplication.showSoftKeyboard(getActivity(), 1, 0);		
			photoBackground.setImageBitmap(bitmap);
		}
	}	

	@Override
	public void onPhotoUploadFailed() {
		// Resetting to 0 means a later submit sends no uploaded cover id.
		customUploadedCoverId = 0;
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		super.onCreateView(pInflater, pContainer, pSavedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("Create_chat");							
		LPApplication.sendFireBaseEvent("\u0421hats_new_Create_new_chat", null);							
		context = getActivity();
		// Example: with 10 covers, a random value of 0.37 gives position 3, cover key 4 and colour
		// index 3.
		systemCoverId = (int)(Math.random()*LPApplication.coverMap.size());
		currentChatColorIndex = systemCoverId % 8;

		// A saved state replaces the random choice, so after recreation the same cover, colour,
		// mode and, in edit mode, edited chat come back. The keys must match those written in
		// onSaveInstanceState.
		if (pSavedInstanceState!=null && pSavedInstanceState.containsKey("currentChatColorIndex"))
		{
			currentChatColorIndex = pSavedInstanceState.getInt("currentChatColorIndex", currentChatColorIndex);
			systemCoverId = pSavedInstanceState.getInt("systemCoverId", systemCoverId);
			mode = pSavedInstanceState.getInt("mode", mode);
			if (mode==GEO_CHAT_MODE_EDIT)
				editGeochat = new Select().from(GeoChat.class).where("chat_id = ?", pSavedInstanceState.getLong("chat_id")).executeSingle();
		}

		root = pInflater.inflate(R.layout.fragment_geo_chat_create, pContainer, false);

		mContext = getActivity();
		photoBackground = (ImageView)root.findViewById(R.id.photo_background);
		photoBackgroundUnder = (ImageView)root.findViewById(R.id.photo_background_under);

		horizontalRecyclerView = (RecyclerView) root.findViewById(R.id.geo_chat_horizontal_recycler_view);

		LinearLayoutManager layoutManager= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		// The adapter gets this fragment, which lets it call back into updateCover and
		// curentCoverIndex.
		HorizontalRecyclerViewAdapter horizontalAdapter = new HorizontalRecyclerViewAdapter(context, GeoChatCreateFragment.this);
		horizontalRecyclerView.setLayoutManager(layoutManager);
		horizontalRecyclerView.setAdapter(horizontalAdapter);

		chatName = (EditText)root.findViewById(R.id.geo_chat_name);
		Cover cover = LPApplication.coverMap.get(systemCoverId+1);
		if (cover!=null){
			ImageLoaderHelper.getInstance().loadAndDisplayImage(cover.getCoverImageURL(),photoBackground, 0, false, 300,null,null,5);
			ImageLoaderHelper.getInstance().loadAndDisplayImage(cover.getCoverImageURL(),photoBackgroundUnder, 0, false, 0,null,null,5);
		} else {
			// With no cover under that key, a plain colour from the palette stands in for the
			// image.
			photoBackground.setBackgroundColor(GeoChat.chatColors[currentChatColorIndex]);
		}
		final TextView chatNameLength = (TextView) root.findViewById(R.id.geo_chat_name_length);

		// The counter shows characters left, so an empty field starts at 128/128.
		chatNameLength.setText(String.valueOf(MAX_CHAT_NAME_LENGTH) + "/" + MAX_CHAT_NAME_LENGTH);
		final Button createEditChatButton = (Button) root.findViewById(R.id.create_chat_button);

		chatName.addTextChangedListener(new TextWatcher() {
			public void	beforeTextChanged (CharSequence s, int start, int count, int after) {};
			// Example: a 130-character name shows -2/128 in red. The submit button is enabled only
			// while the text is non-empty.
			public void	onTextChanged (CharSequence s, int start, int before, int count) {
				if (s.length()>MAX_CHAT_NAME_LENGTH) {
					chatNameLength.setTextColor(getResources().getColor(R.color.red));
				} else {
					chatNameLength.setTextColor(getResources().getColor(R.color.dark_gray));
				}
				if (s.length()>0) {
					createEditChatButton.setEnabled(true);
					createEditChatButton.setAlpha(1);
				} else {
					createEditChatButton.setEnabled(false);
					createEditChatButton.setAlpha(0.5f);
				}
				chatNameLength.setText(String.valueOf(MAX_CHAT_NAME_LENGTH - s.length()) + "/" + MAX_CHAT_NAME_LENGTH);
			}
			public void	afterTextChanged (Editable s) {};			  
		} );

		final View btnAttachFromPhoto = root.findViewById(R.id.btn_attach_from_photo);
		btnAttachFromPhoto.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the camera or gallery opens, and the target album
				// is chosen up front for the upload that follows.
				LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
				preSelectedAlbumToUpload = new Album(true, 6);
				openCamera();
			}
		} );

		final View btnAttachFromAlbum = root.findViewById(R.id.btn_attach_from_album);
		btnAttachFromAlbum.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LPApplication.getInstance().hideSoftKeyboard((Activity) mContext, 0);
				preSelectedAlbumToUpload = new Album(true, 6);
				openGallery();
			}
		} );

		createEditChatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String newChatName = chatName.getText().toString();
				
				// The length check repeats here because the watcher only colours the counter and
				// never truncates the text.
				if (newChatName.length()> MAX_CHAT_NAME_LENGTH) {
					LPApplication.getInstance().showToast(getString(R.string.str_geo_chat_create_chat_name_too_long, MAX_CHAT_NAME_LENGTH), Toast.LENGTH_LONG);
					return;
				}
				// Disabling the inputs blocks a second submit, and it also freezes cover cycling,
				// because updateCover only acts while chatName is enabled.
				createEditChatButton.setEnabled(false);
				createEditChatButton.setAlpha(0.5f);
				chatName.setEnabled(false);
				chatName.setAlpha(0.5f);
				btnAttachFromPhoto.setEnabled(false);
				btnAttachFromPhoto.setAlpha(0.5f);
				btnAttachFromAlbum.setEnabled(false);
				btnAttachFromAlbum.setAlpha(0.5f);
				
				// Geolocation is only requested for new chats. The task below is started straight
				// away either way and does not wait for the location.
				if(mode!=GEO_CHAT_MODE_EDIT && !LPApplication.getInstance().getGeoLocation().hasLastLocation()) {
					LPApplication.getInstance().getGeoLocation().requestEnablingGeolocation(getActivity());
				}
				LPAsyncTask<Void, Void, LPResponse> task = new LPAsyncTask<Void, Void, LPResponse>(null) {
					@Override
					protected LPResponse doInBackground(Void... arg0) {
						// Edit requests send the chat id, name, uploaded cover id and selected
						// cover index; create requests send the colour index and fixed zero and
						// false values instead of a chat id.
						if(mode==GEO_CHAT_MODE_EDIT) {
							return LPApplication.getInstance().getAccountService().editGeoChat(editGeochat.chat_id, newChatName, customUploadedCoverId, curentCover);
						} else 
						return LPApplication.getInstance().getAccountService().createGeoChat(
								newChatName,
								currentChatColorIndex,
								0,
								0,
								0,
								customUploadedCoverId,
								false,
								curentCover);
					}
					protected void onPostExecute(LPResponse res) {
						super.onPostExecute(res);
						final GeoChatFragment parentFrag = ((GeoChatFragment) parentFragment);
						// If the activity or the parent fragment is gone, the result is dropped.
						if (UserHomeActivity.getInstance() == null || parentFrag == null) 
							return;

						if (res.ok) {
							// A successful edit always returns to the previous screen; the karma
							// popup is shown first only when the response sets needpay_karma to 1.
							if(mode==GEO_CHAT_MODE_EDIT) {
								if(res.jsResponse.optInt("needpay_karma", 0)==1) {
									final int mcost = res.jsResponse.optInt("karmacost",minKarmaToEditChat);
									UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_edit_chat_title),mcost);
								}
								UserHomeActivity.getInstance().onBackPressed();
							} else {
								// When payment is required, the inputs are re-enabled and a
								// payment request is opened for the returned chat id, and the user
								// stays on this screen.
								if(res.jsResponse.optInt("needpay", 0)==1) {
									createEditChatButton.setEnabled(true);
									createEditChatButton.setAlpha(1);
									chatName.setEnabled(true);
									chatName.setAlpha(1);
									btnAttachFromPhoto.setEnabled(true);
									btnAttachFromPhoto.setAlpha(1);
									btnAttachFromAlbum.setEnabled(true);
									btnAttachFromAlbum.setAlpha(1);
									final long chat_id = res.jsResponse.optLong("chat_id", 0);
									List<NameValuePair> nvps = new ArrayList<NameValuePair>();
									nvps.add(new BasicNameValuePair("id", String.valueOf(chat_id)));
									LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "crgchat", nvps);
									return;
								}
								// The parent stores which chat to open and gets its mode set
								// before going back, so it can show the new chat.
								parentFrag.chatIdToOpen = res.jsResponse.optLong("chat_id", 0);
								parentFrag.setMode(2);
								UserHomeActivity.getInstance().onBackPressed();
							}
						} else {
							// Any failure re-enables the inputs first, and only then is the error
							// number checked.
							createEditChatButton.setEnabled(true);
							createEditChatButton.setAlpha(1);
							chatName.setEnabled(true);
							chatName.setAlpha(1);
							btnAttachFromPhoto.setEnabled(true);
							btnAttachFromPhoto.setAlpha(1);
							btnAttachFromAlbum.setEnabled(true);
							btnAttachFromAlbum.setAlpha(1);
							// Error 4 shows a fixed toast and leaves the screen.
							if(res.errno==4) {
								LPApplication.getInstance().showToast(R.string.str_geo_chat_cant_create_chat, Toast.LENGTH_LONG);
								if (UserHomeActivity.getInstance() != null) {
									UserHomeActivity.getInstance().onBackPressed();
								}
							} else if(res.errno==8) {
								createEditChatButton.setEnabled(true);
								createEditChatButton.setAlpha(1);
								chatName.setEnabled(true);
								chatName.setAlpha(1);
								btnAttachFromPhoto.setEnabled(true);
								btnAttachFromPhoto.setAlpha(1);
								btnAttachFromAlbum.setEnabled(true);
								btnAttachFromAlbum.setAlpha(1);
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("origin", "creategeochat"));
								nvps.add(new BasicNameValuePair("login", LPApplication.getInstance().getAccountService().getUser().login));
								nvps.add(new BasicNameValuePair("event", "purchase"));
								LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", nvps);
							} else if (res.strErr != null && res.strErr.length() > 0){
								LPApplication.getInstance().showToast(res.strErr.toString(), Toast.LENGTH_LONG);	
								return;
							}  
						}
					}
				};
				task.executeInThreadPool();
				// The keyboard is hidden as soon as the task starts, not when it finishes.
				LPApplication.getInstance().hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
			}
		});

		// This runs after the TextWatcher is attached, so setText below also updates the counter
		// and enables the button. editGeochat must be set through setEditGeochat before the view
		// is created in edit mode, or be read back from the saved state.
		if(mode==GEO_CHAT_MODE_EDIT) {
			createEditChatButton.setText(R.string.str_enter_code_btn);
			// setText triggers the watcher, so the counter and button state match the loaded
			// title.
			chatName.setText(editGeochat.title);
			chatName.setSelection(chatName.getText().length()); // to the end of word
			Cover cvr = LPApplication.coverMap.get(editGeochat.coverId);
			// A custom cover URL takes priority over a system cover, and -1 is then sent as the
			// upload id so the existing image is kept.
			if(editGeochat.coverUrl!=null) {
				ImageLoaderHelper.getInstance().loadAndDisplayImage(editGeochat.coverUrl,photoBackground, 0, true, 300,null,null,5);
				photoBackground.setVisibility(View.VISIBLE);
			customUploadedCoverId = -1;
			} else if (cvr!=null){
				ImageLoaderHelper.getInstance().loadAndDisplayImage(cvr.getCoverImageURL(),photoBackground, 0, false, 300,null,null,5);
				ImageLoaderHelper.getInstance().loadAndDisplayImage(cvr.getCoverImageURL(),photoBackgroundUnder, 0, false, 0,null,null,5);
				photoBackground.setVisibility(View.VISIBLE);
				// Turns the one-based map key back into a zero-based position. Example: coverId 1
				// gives 0, and coverId 0 gives -1, which wraps to the last position.
				systemCoverId = editGeochat.coverId-1;
				if(systemCoverId<0) systemCoverId = LPApplication.coverMap.size()-1;
			} else {
				photoBackground.setVisibility(View.INVISIBLE);
			}
		}

		LPApplication.getInstance().showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones onCreateView reads back; chat_id is only written when a chat is
		// being edited.
		outState.putInt("currentChatColorIndex", currentChatColorIndex);
		outState.putInt("systemCoverId", systemCoverId);
		outState.putInt("mode", mode);
		if (editGeochat!=null)
			outState.putLong("chat_id", editGeochat.chat_id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public String getActionBarTitle(){
		if (getActivity() != null) {
			// Outside an activity this returns null, since getString needs the fragment to be
			// attached.
			return getString(mode == GEO_CHAT_MODE_EDIT ? R.string.str_geo_chat_edit_chat_title : R.string.str_geo_chat_create_chat_title);
		} else {
			return null;
		}
	}

	@Override
	public void cleanUp(){
	}


	public View getRoot() {
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is set up again on every resume, because other screens may have changed
		// it.
		setupActionBar();
	}


	public int getMode() {
		return mode;
	}


	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setEditGeochat(GeoChat chat) {
		editGeochat=chat;
	}

	/**
	 * Needs a live UserHomeActivity instance. It shows the back arrow on a white bar, hides the
	 * activity's own toolbar and bottom menu, and asks for the options menu to be rebuilt.
	 */
	private void setupActionBar()
	{
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffffffff));
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView !=null) UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Stores the position that is sent with the next submit.
	 */
	public void curentCoverIndex(int position) {
		this.curentCover = position;

	}

	public void updateCover(Cover newCover) {
		// Calls within 400 ms of the last accepted one are ignored. Example: with an accepted call
		// at t, a call at t+250 returns here without disabling item clicks.
		if(lastCoverChangedTime+300+100>System.currentTimeMillis()) return;
		lastCoverChangedTime = System.currentTimeMillis();
		if(chatName.isEnabled()) {
			// Steps to the next position and wraps around. Example: with 5 covers, position 4 goes
			// to 0, which is key 1.
			systemCoverId++;
			if (systemCoverId >= LPApplication.coverMap.size()){
				systemCoverId = 0;
			}
			Cover cover = LPApplication.coverMap.get(systemCoverId+1);
			// The map lookup only decides between image and colour; the image loaded is the URL of
			// the cover passed in.
			if (cover!=null){
				photoBackgroundUnder.setVisibility(View.VISIBLE);
				ImageLoaderHelper.getInstance().loadAndDisplayImage(newCover.getCoverImageURL(),photoBackground, 0, false, 300,null,null,5);
			} else {
				// This uses the same colour index that the update below stores.
				photoBackground.setBackgroundColor(GeoChat.chatColors[systemCoverId % 8]);
			}
			currentChatColorIndex = systemCoverId;
			currentChatColorIndex %=8;
			chatName.invalidate();
			// Choosing a system cover drops any uploaded photo, so the next submit sends 0.
			customUploadedCoverId = 0;
		}
		// Runs after every accepted call, even while the inputs are disabled.
		setAllowItemClick(false);
	}


}
