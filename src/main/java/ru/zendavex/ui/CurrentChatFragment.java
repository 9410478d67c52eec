/*
 * Shows one conversation with the user in the static otherUser field. Stored messages are read
 * from the local database first; an endless wrapper adapter then pages history through
 * MessagesManager, while a scroll listener tracks unread rows for the badge. Each send inserts a
 * local ChatMessage at once, and a background task either swaps in the server's ids or deletes,
 * restricts or asks for a captcha, depending on the error code. The input bar's height and bottom
 * margin follow keyboard and sticker-panel flags that the keyboard callback,
 * onConfigurationChanged and a pre-draw listener share. setOtherUser or a saved other_user_id must
 * supply the user before onCreateView.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.appsflyer.AppsFlyerLib;
import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.CurrentChatAdapter;
import ru.zendavex.adapter.IAddData;
import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.app.CallNotificationService;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.AddressData;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Meeting;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GeoAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.HelloAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.MeetingAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.sticker.IStickerSend;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.ui.dialog.ChatHintFragment;
import ru.zendavex.utill.ChatMessageHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.SoftKeyboardUtil;
import ru.zendavex.utill.analytics.PaySource;

/**
 * The fragment is its own listener for keyboard visibility, sticker sending, sticker-set
 * selection, the map and its clicks, and chat-row clicks, so it passes this wherever those
 * callbacks are registered.
 */
public class CurrentChatFragment extends BaseUploadPhotoFragment implements SoftKeyboardUtil.OnSoftKeyBoardHideListener,
        IStickerSend, StickerSetHorizontalAdapter.ISelectStickerSet, OnMapReadyCallback,
        GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationButtonClickListener,
        CurrentChatAdapter.OnClickListener {

	/**
	 * Lines the editor counts when sizing the input section; the text watcher and the cite action
	 * both stop adding height beyond it.
	 */
	private static final int MAX_MESSAGE_EDITOR_LINES = 4;
	/**
	 * Together with MENU_ID_CHAT_VIDEOCALL and MENU_ID_CHAT_MORE, these are the item ids
	 * onCreateOptionsMenu adds and onOptionsItemSelected compares against.
	 */
	public static final int MENU_ID_CHAT_PROFILE = 2;

	private static final String TAG = "CurrentChatFragment";

	private ListView chatListView;
	private EditText msgBox;
	private ViewGroup smilesRoot;
	/**
	 * Messages that arrived while the list was scrolled away from the bottom; scrollToNewMessage
	 * and appendCachedData raise it, the scroll listener lowers it, and the badge shows it.
	 */
	public int unreadedMessageCounter;
	/**
	 * Adapter index of the first unread row; the scroll listener compares the last visible index
	 * against it to work out how many unread rows came into view.
	 */
	private int unreadMessagePosition;
	private BadgeView unreadedMessageCounterBadge;
	/**
	 * Static, so every instance of this fragment sees the same user; setOtherUser and the
	 * saved-state restore in onCreateView are the only places in this class that assign it.
	 */
	private static OtherUser otherUser;
	private MessagesManager messagesManager;
	private CurrentChatAdapter currentChatAdapter;
	private ChatAdapter chatAdapterWrapper;
	/**
	 * Last Configuration passed in; internal callers replay it through onConfigurationChanged to
	 * recompute margins when no real configuration change happened.
	 */
	private Configuration configuration;
	StickerSetHorizontalAdapter stickerSetListAdapter;
	/**
	 * Editor line count as last seen by the text watcher; the watcher steps it by one per callback
	 * rather than setting it to the new count.
	 */
	private int prevLinesCount = 1;
	private boolean fromContactList = false;
	private boolean fromMeetingList = false;
	private View inputSection;
	/**
	 * Lower bound the text watcher clamps the input section height to after adding or removing
	 * line heights.
	 */
	private int inputSectionHeight;
	public boolean isSoftKeyboardVisible = false;
	/**
	 * Keyboard height in pixels, with 0 meaning not yet known; onConfigurationChanged subtracts
	 * the status bar height from it to get the input section's bottom margin.
	 */
	public int currentSoftKeyboardHeight = 0;
	public boolean smilesIsActive = false;
	public boolean isPortrait = true;
	/**
	 * Set just before internal onConfigurationChanged calls so the orientation branch is skipped
	 * and isPortrait is left alone; every call resets it to false at its end.
	 */
	public boolean skipOrientationUpdate = false;
	/**
	 * List height seen on the previous pre-draw pass; a difference is what triggers the jump to
	 * the last message while input is open.
	 */
	private int prevChatListHeight = 0;
	/**
	 * Set by onConfigurationChanged on a rotation with a known keyboard height; while set, the
	 * pre-draw listener skips its margin changes, and once it draws, it clears the flag and
	 * re-reads rootHeight.
	 */
	private boolean orientationIsChanged = false;
	/**
	 * Raised whenever the editor takes focus or is tapped; the next onConfigurationChanged plays
	 * the fade and stores the keyboard height in LPApplication, then clears it.
	 */
	public boolean showInputFieldAnimation = false;
	/**
	 * Height declared in the input section's layout params, read once after the first layout; the
	 * send button shrinks back to it and the cite action adds line heights to it.
	 */
	public int baseInputFieldHeight = 0;
	/**
	 * Unread count still to be taken off UserHomeActivity.newmess; the scroll listener sets it on
	 * reaching the end and onBackEvent spends any remainder.
	 */
	public int unreadedMessagesDelta = 0;
	private int totalGeoChatsInvolved = 0;
	/**
	 * 0 until the first sticker set is shown; onStickerSetSelected ignores a repeat of this id and
	 * pushes a back stack entry only when it is above 0.
	 */
	private int currentStickerSetId = 0;
	/**
	 * Copied from the user in setOtherUser; when true, getActionBarTitle leaves out the age.
	 */
	private boolean isAnonymousMode = false;
	/**
	 * The meeting fields start from setOtherUser, may be filled by checkMyCurrentMeeting from the
	 * subscribed-meetings list, and the answer status comes from checkCurrentMeeting.
	 */
	private int currentMeetingId = 0;
	private int currentMeetingType = 0;
	private int currentMeetingForm = 0;
	private int currentMeetingAnswerStatus = 0;
	/**
	 * Becomes true in the first loadMessages callback; showMeetingInfo does nothing until then, so
	 * the meeting card is only added after history has loaded.
	 */
	private boolean messageLoaded = false;
	/**
	 * Makes showMeetingInfo act once per fragment instance, even when the card turns out to be
	 * present already.
	 */
	private boolean alreadyAdded = false;
	/**
	 * Tells onGeoSend that the map was opened to answer a meeting, so the agreement must be sent
	 * before the location.
	 */
	private boolean mapForMeeting = false;
	/**
	 * Last fix from the map's my-location layer; the my-location button recentres on it.
	 */
	private Location myLocation;
	ImageView lastSelected = null;
	/**
	 * Root height baseline for the pre-draw listener, 0 until first captured in portrait; the
	 * listener compares the current root height with it to tell shrinking from growing.
	 */
	private int rootHeight = 0;

	/**
	 * Builds the screen in a fixed order: restore the user, inflate, read stored messages, create
	 * MessagesManager and both adapters, wire the list and input listeners, apply the initial
	 * margins through onConfigurationChanged with skipOrientationUpdate set, hide input, then set
	 * up stickers and start the hint, block, profile and meeting checks. The message query
	 * dereferences otherUser, so it must be set by this point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The saved id is used only when the static field is empty, so a user already set through
		// setOtherUser takes priority over the saved one.
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id") && otherUser == null) {
			OtherUser user = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id"));
			if (user != null) {
				user.initORMData();
				otherUser = user;
			}
		}
		root = inflater.inflate(R.layout.fragment_chat_send_message, null);

		LPApplication.sendFireBaseEvent("scr_message", null);

		/*
		 * Получение события когда сворачивается клавиатура
		 */
		SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), CurrentChatFragment.this);

		// Clears the captcha flag so the send button, which returns early while it is set, is not
		// blocked by a leftover state.
		UserHomeActivity.getInstance().setCaptchaIsShowingNow(false);

		Log.e(TAG, "chat onCreateView");
		UserHomeActivity.currentInflatedRoot = root;

		// context is inherited; it is used later for the popup menus, the clipboard, the fade
		// animation and finding MessagesFragment.
		context = getActivity();
		// Runs on the first layout only: when rows exist, it scrolls to the last one now and again
		// 100 ms later, then reads baseInputFieldHeight. The finally block removes the listener
		// even if any step throws.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			try {
				if (currentChatAdapter != null) {
					if (currentChatAdapter.getCount() > 0) {
						// переходим к последнему сообщению в списке
						listToBottom(0);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listToBottom(0);
							}
						}, 100);
					}
				}
				// This is the declared layout height, not a measured one; the send button only
				// restores it when it is above 0.
				baseInputFieldHeight =
					((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).height;
			}
			catch(Exception e){
				Log.e(TAG, "", e);
			}
			finally {
				// слушатель нужен только один раз
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			}
		});

		// hide scandal promo
		root.findViewById(R.id.scandal_promo).setVisibility(View.GONE);

		// клики по корневому view перехватываем, чтобы они не уходили дальше
		root.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// do nothing
			}
		});

		/*
		 * Pull to refresh chat list
		 */
		SwipeRefreshLayoutBottom swipeRefreshLayoutBottomChat =
			(SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container);
		// Pull-to-refresh at the bottom: fromPull makes cacheInBackground reset MessagesManager to
		// its first page and makes appendCachedData stop the spinner; manualUpdate marks the
		// refresh as user-started before resetData restarts the append cycle.
		swipeRefreshLayoutBottomChat.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
			@Override
			public void onRefresh() {

				Log.e(TAG, "-------about to pull to refresh");
				// обновляем чат по запросу

				if (chatAdapterWrapper != null) {
					chatAdapterWrapper.setShowLoadingMessage(false);
					chatAdapterWrapper.fromPull.set(true);

					/*
					 * Помечаем что идет ручное обновление
					 */

					chatAdapterWrapper.manualUpdate.set(true);
					resetData();
				}
			}
		});

		chatListView = (ListView)root.findViewById(R.id.current_chat_list);
		mapLayout = root.findViewById(R.id.geo_container);
		loadAddresses = root.findViewById(R.id.loadAddresses);
		List<ChatMessage> messages;
		// Newest 50 rows for this user, newest first; putChatMessageToMap builds the message map
		// and the index map the adapter is created with.
		messages = new Select().from(ChatMessage.class)
			.where("otherUser = ?", otherUser.getId())
			.limit(50)
			.orderBy("timestamp DESC")
			.execute();

		HashMap<Long, ChatMessage> map = new HashMap<Long, ChatMessage>();
		HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		for(ChatMessage m : messages) {
			m.initORM();
			ChatMessageHelper.putChatMessageToMap(map, m, indexMap);
			// For an account with isStar set, stored restriction notices are cleared and saved, so
			// they do not come back on the next open.
			if (LPApplication.getInstance().getAccountService().getUser().isStar && m.showRestrictions) {
				m.showRestrictions = false;
				m.save();
			}
		}

		// One manager per opened chat; ChatAdapter pages through it, and a successful send calls
		// setMore(1) on it.
		messagesManager = new MessagesManager(otherUser, null);
		currentChatAdapter = new CurrentChatAdapter(getActivity(), this, map, otherUser, messagesManager, indexMap);

		// The ListView holds the wrapper, not currentChatAdapter, so wrapper notifications are
		// what refresh the rows.
		chatAdapterWrapper = new ChatAdapter(getActivity(), currentChatAdapter);
		chatListView.setAdapter(chatAdapterWrapper);
		chatListView.setOnScrollListener(new EndlessScrollListener());

		// With stored rows on screen, the append cycle is started at once: is1stCall is cleared so
		// cacheInBackground really requests data, and fromPull makes it start from the first page,
		// with the invisible pending view.
		if (map.size() > 0) {
			// сообщения уже есть в БД - показываем их сразу
			chatAdapterWrapper.prepareAppendTask();

			chatAdapterWrapper.restartAppending();
			chatAdapterWrapper.is1stCall.set(false);

			chatAdapterWrapper.fromPull.set(true);

			// Asks for a row past the wrapper's end, which is where the endless wrapper places its
			// pending row.
			chatAdapterWrapper.getView(chatAdapterWrapper.getCount() + 1, null, null);
		}

		// Long press offers copy and cite only for rows with no attaches, or with exactly one
		// attach of type 1 that has a non-empty gift comment; every other row is consumed with
		// true and gets no menu.
		chatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				try {
					final ChatMessage item = currentChatAdapter.getItem(position);
					final ViewGroup bubble = (ViewGroup)view.findViewById(R.id.message_bubble_container);
					if (bubble == null)
						return true;
					if (item == null)
						return true;
					// поддерживаем цитирование только текстовых сообщений и подаренных подарков
					int isTextMsgOrGiftWithComment = 0;
					if (item.attachList.size() > 1) {
						isTextMsgOrGiftWithComment = 0;
					} else if (item.attachList.size() == 0) {
						isTextMsgOrGiftWithComment = 1;
					} else {
						if (item.attachList.get(0).attachType == 1 &&
							!((GiftAttach)item.attachList.get(0)).getGiftComment().isEmpty())
							isTextMsgOrGiftWithComment = 1;
					}
					if (isTextMsgOrGiftWithComment == 0)
						return true;


					// The bubble is dimmed while the popup is open; the dismiss listener sets it
					// back to full opacity.
					bubble.setAlpha(0.5f);
					final TextView messageText = (TextView)view.findViewById(R.id.view_row_chat_me_tv_message);
					final String text = messageText.getText().toString();
					final String time = ((TextView)view.findViewById(R.id.view_row_chat_time)).getText().toString();
					final String timeFull = ((TextView)view.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
					// The cite header uses the account owner's name from the account service
					// together with the row's full time text.
					final String name = LPApplication.getInstance().getAccountService().getUser().getName();
					UserHomeActivity.getInstance().stateHandler.run(new Runnable() {
						@Override
						public void run() {
							PopupMenu menu = new PopupMenu(context, messageText);
							menu.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, menu.getMenu());

							menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									switch (menuItem.getItemId()) {
									case R.id.copy_message:
										ClipboardManager clipboard =
											(ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText("LPchat", text);
										clipboard.setPrimaryClip(clip);
										break;
									case R.id.cite_message:
										// цитируем
										String currentText = msgBox.getText().toString();
										// A line break is added only when the editor already has
										// text. For example, "ok" plus a cite gives "ok", "> NAME
										// (TIME)" and "> quoted text" on three lines, ending with
										// a newline.
										if(currentText.length() > 0) {
											currentText += "\n";
										}
										msgBox.setText(
											currentText + "> " + name +" (" + timeFull + ")\n" + 
												"> " +text+"\n");
										msgBox.setSelection(msgBox.getText().length());
										RelativeLayout.LayoutParams layoutParams =
											(RelativeLayout.LayoutParams)inputSection.getLayoutParams();
										// Sets the input to its base height plus half a line more
										// than the editor holds, counting at most four lines, e.g.
										// base + 40 px × (3 + 0.5) = base + 140 px.
										layoutParams.height = baseInputFieldHeight + (int)(msgBox.getLineHeight()*
											(Math.min(msgBox.getLineCount(), MAX_MESSAGE_EDITOR_LINES) + 0.5));
										break;
									default:
										break;
									}
									return true;
								}
							});

							menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
								@Override
								public void onDismiss(PopupMenu menu) {
									bubble.setAlpha(1.0f);
								}
							});
							menu.show();
						}
					});
				}
				catch (Exception e) {
					Log.e(TAG, "", e);
				}
				return true;
			}
		});

		// A tap restores the message text's opacity and closes the keyboard or sticker panel if
		// either is open.
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (view != null) {
						View messageText = view.findViewById(R.id.view_row_chat_me_tv_message);
						if (messageText != null) { messageText.setAlpha(1.0f); }
					}
					if(smilesIsActive || isSoftKeyboardVisible) {
						hideInput();
					}
				}
			});

	    msgBox = (EditText)root.findViewById(R.id.chat_send_te_message_send);
	    smilesRoot = (ViewGroup)root.findViewById(R.id.smiles_root);
		// Gaining focus marks the keyboard as visible with an unknown height of 0, so
		// onSoftKeyBoardVisibilityChanged can record the real height; it also arms the input fade
		// and hides the sticker panel.
		msgBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					isSoftKeyboardVisible = true;
					currentSoftKeyboardHeight = 0;
					showInputFieldAnimation = true;
					orientationIsChanged = false;
					prevLinesCount = msgBox.getLineCount();
					msgBox.setSelection(msgBox.getText().length());
					smilesRoot.setVisibility(View.GONE);

					clearSelectedMenuItem();
				}
			}
		});
		// A tap while the editor already has focus fires no focus change, so this repeats the same
		// state reset, unless the keyboard is already flagged visible.
		msgBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			if (isSoftKeyboardVisible)
				return;

			isSoftKeyboardVisible = true;
			currentSoftKeyboardHeight = 0;
			showInputFieldAnimation = true;
			orientationIsChanged = false;
			prevLinesCount = msgBox.getLineCount();
			msgBox.setSelection(msgBox.getText().length());
			smilesRoot.setVisibility(View.GONE);
			}
		});

		final ImageButton btnSend = (ImageButton)root.findViewById(R.id.chat_send_btn_send);
		msgBox.addTextChangedListener(new TextWatcher() {

			// The send button's tint is cleared on every change and set to the user-type colour
			// only while the text is non-empty.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Drawable drawable = DrawableCompat.wrap(btnSend.getDrawable());
				DrawableCompat.setTintList(drawable, null);
				if (s.length() > 0)
					DrawableCompat.setTint(drawable, LPApplication.getInstance().getUserTypeColor());
				btnSend.invalidate();
				btnSend.requestLayout();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Grows or shrinks the input section as the editor's line count changes. With a 40 px
			// line height, going from 2 to 3 and from 3 to 4 lines adds 40 px each, reaching a
			// fifth line takes 20 px back, and deleting retraces the same steps; the move between
			// one and two lines leaves the height unchanged.
			@Override
			public void afterTextChanged(Editable s) {

				int newLinesCount = msgBox.getLineCount();
				if (newLinesCount == prevLinesCount) {
					return;
				}
				RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams)inputSection.getLayoutParams();
				if (newLinesCount > prevLinesCount) {
					// добавляем строки
					if (newLinesCount == MAX_MESSAGE_EDITOR_LINES + 1) {
						layoutParams.height -= msgBox.getLineHeight() / 2;
					} else if (newLinesCount <= MAX_MESSAGE_EDITOR_LINES && prevLinesCount > 1) {
						layoutParams.height += msgBox.getLineHeight();
					}
					prevLinesCount += 1;
				} else if (newLinesCount < prevLinesCount) {
					// убираем строки
					if(newLinesCount == MAX_MESSAGE_EDITOR_LINES) {
						layoutParams.height += msgBox.getLineHeight() / 2;
					} else if (newLinesCount < MAX_MESSAGE_EDITOR_LINES && newLinesCount > 1) {
						layoutParams.height -= msgBox.getLineHeight();
					}
					prevLinesCount -= 1;
				}

				// The result never drops below inputSectionHeight, whatever the sequence of line
				// changes.
				if (layoutParams.height < inputSectionHeight) {
					layoutParams.height = inputSectionHeight;
				}

				Log.v("TEST", "addTextChangedListener prevLinesCount:" + prevLinesCount + " inputSectionHeight:" +
					inputSectionHeight + " baseInputFieldHeight:" + baseInputFieldHeight + " linesCount:" + newLinesCount);

				// Keeps the sticker panel's top margin equal to the input section's current
				// height.
				RelativeLayout.LayoutParams smilesRootParams =
					(RelativeLayout.LayoutParams)smilesRoot.getLayoutParams();
				smilesRootParams.topMargin = layoutParams.height;
			}
		});

	    btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sending is ignored while a captcha popup is on screen.
				if (UserHomeActivity.getInstance().isCaptchaIsShowingNow()) { return; }

				// скрыть клаву, если открыта (может быть и смайлы)
				hideInput();

				//авто сжатие поля после отправки
				if (baseInputFieldHeight > 0) {
					// The input section goes back to its base height before sending, undoing the
					// growth added by the text watcher and the cite action.
					RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams();
					layoutParams.height = baseInputFieldHeight;
					root.findViewById(R.id.input_section).setLayoutParams(layoutParams);
				}

				// Text is trimmed before the check, so input made only of whitespace is not sent;
				// the editor is cleared only after a real send.
				if (msgBox.getText() != null && msgBox.getText().toString().trim().length() != 0) {

					Log.d("TEST", "about to send: " + msgBox.getText());
					String message = msgBox.getText().toString().trim();

					sendMessage(null, null, otherUser.login, message, null);
					msgBox.setText("");

				}
				else {
					Log.e("TEST", "send message: nothing to send");
				}

			}
		});

		// Assigned after the text watcher above is registered; that watcher dereferences it, but
		// it only runs on later edits.
		inputSection = root.findViewById(R.id.input_section);

	    // получаем параметры, вызываем метод, который установит нужные параметры в соответствии с ориентацией
	    Log.e(TAG, "about to call onConfigChanged from onCreate");
	    // isPortrait is read first so the orientation branch sees no change; with
	    // skipOrientationUpdate set, this call only sets the sticker panel's top margin and the
	    // input section's bottom margin for the current state.
	    isPortrait = LPApplication.getInstance().isPortrait();
	    skipOrientationUpdate = true;
		onConfigurationChanged(configuration == null ? getResources().getConfiguration() : configuration);
		hideInput();

		// The attach button toggles the sticker panel; the selection highlight is cleared when the
		// panel was open, and switchSmileVisibility decides between keyboard and panel.
		root.findViewById(R.id.btn_show_attach_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelectedMenuItem(v);
					if (!smilesIsActive) {
						orientationIsChanged = false;
					} else {
						clearSelectedMenuItem();
					}
					switchSmileVisibility();
				}
				catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		});

		// The album to upload into is chosen before the camera or gallery opens; the inherited
		// upload flow reports back through onPhotoUploadFinished, which sends the photo as an
		// image attach.
		root.findViewById(R.id.btn_attach_from_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedMenuItem(v, 300);
				preSelectedAlbumToUpload = new Album(true, 4);
				openCamera();
			}
		});

		root.findViewById(R.id.btn_attach_from_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedMenuItem(v, 300);
				preSelectedAlbumToUpload = new Album(true, 4);
				openGallery();
			}
		});

		// Opens the location picker for an ordinary location message, not a meeting answer.
		root.findViewById(R.id.btn_attach_geo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMapContainer(false);
			}
		});

		root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mapLayout.setVisibility(View.GONE);
			}
		});

		// For deleted or special users, the whole input section is hidden, so nothing can be typed
		// or attached.
		if (otherUser.isDeleted() || otherUser.isSpecialUser()) {
	    	root.findViewById(R.id.input_section).setVisibility(View.GONE);
	    }

		((TextView)root.findViewById(R.id.buy_premium_text)).
			setText(context.getString(R.string.str_premium_in_chat_offer));
		// Starts the premium purchase with the chat user's login and track. For a fake user,
		// either winked=1 is added (fakeType -1000) or the fake type itself is sent.
		root.findViewById(R.id.buy_premium_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("origin", "usermessages"));
				params.add(new BasicNameValuePair("login", otherUser.login));
				params.add(new BasicNameValuePair("event", "purchase"));
				params.add(new BasicNameValuePair("track", otherUser.track));
				if (otherUser.isFakeUser) {
					if (otherUser.fakeType == -1000) {
						// winked fake
						params.add(new BasicNameValuePair("winked", "1"));
					} else {
						params.add(new BasicNameValuePair("fake", String.valueOf(otherUser.fakeType)));
					}
				}
				LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
					null, "elite", params);

				LPApplication.sendFireBaseEvent("message_block_try", null);
			}
		});

		// check block
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Delayed by 100 ms through a Handler, so the block layout is applied after this
				// view has been returned and attached.
				checkBlock(false);
			}
		}, 100);

		// The badge starts hidden, since the counter is 0 for a new fragment.
		unreadedMessageCounterBadge = (BadgeView)root.findViewById(R.id.unreaded_message_counter);
		updateUnreadedMessagesBadge();

		addresses = root.findViewById(R.id.addresses);
		addressesAdapter = new GeoItemAdapter();
		addresses.setAdapter(addressesAdapter);

		RecyclerView stickerSetList = (RecyclerView)root.findViewById(R.id.sticker_set_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		stickerSetList.setLayoutManager(layoutManager);
		// Owned sets shown on the panel, in sort order, fill the horizontal strip; the first of
		// them is opened, or set id 1 when there are none.
		List<StickerSet> stickerSets = new Select().from(StickerSet.class)
			.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
			.orderBy("sortPosition ASC")
			.execute();

		stickerSetListAdapter = new StickerSetHorizontalAdapter(context, new ArrayList<>(stickerSets),
			this, this);
		stickerSetList.setAdapter(stickerSetListAdapter);
		StickerSet firstStickerSet =
			new Select().from(StickerSet.class)
				.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
				.orderBy("sortPosition ASC")
				.executeSingle();
		onStickerSetSelected(firstStickerSet != null ?firstStickerSet.stickerSetId : 1);

		LPApplication.sendGoogleAnalyticsScreenView("Private_messenger_open");
		LPApplication.sendFireBaseEvent(otherUser != null && otherUser.isFakeUser ? "message_from_bot" : "message_open", null);

		AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(),
			otherUser != null && otherUser.isFakeUser ?  "fake_income" : "message", null);

		// The hint is shown at most once: the preference is set to false just before it is shown.
		// If the user is special or the fragment is detached after the 100 ms delay, the
		// preference stays true and the hint can show on a later open.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ChatHintFragment f = new ChatHintFragment();
				SharedPreferences preferences =
					LPApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
				if (preferences.getBoolean("show_hint_videocall", true)) {
					// не показываем подсказку для инфо-аккаунтов
					if (!otherUser.isSpecialUser()) {
						if (isAdded()) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("show_hint_videocall", false);
							editor.commit();

							f.show(getParentFragmentManager(), "ru.zendavex.ui.dialog.ChatHintFragment");
						}
					}
				}
			}
		}, 100);


		// The profile refresh and the meeting lookup run in parallel. checkCurrentMeeting is
		// started here only when setOtherUser already gave a meeting id; otherwise
		// checkMyCurrentMeeting starts it once it finds one.
		loadUserProfile();

		// загружаем данные и проверяем состояние текущей встречи
		checkMyCurrentMeeting();
		if (currentMeetingId > 0)
			checkCurrentMeeting();

		return root;
	}


	/**
	 * Records the purpose, hides the keyboard, asks the activity to check permissions, shows the
	 * map layer and requests the map; onMapReady then enables the location tools.
	 */
	private void showMapContainer(boolean mapForMeeting) {
		this.mapForMeeting = mapForMeeting;
		LPApplication.hideSoftKeyboard(getActivity());
		LPApplication app = LPApplication.getInstance();
		if (app.getUserHomeActivity() != null) {
			app.getUserHomeActivity().checkPermission();
		}
		mapLayout.setVisibility(View.VISIBLE);
		SupportMapFragment mapFragment =
			(SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * The agreement is sent first as a meeting attach with status 1, without the premium check.
	 * The server subscription follows in the background, and on success the answer status is read
	 * again.
	 */
	private void sendMeetingAgree() {

		LPApplication.sendFireBaseEvent("meet_yes", null);

		sendMeetingInfo(1, currentMeetingId);

		new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				return LPApplication.getInstance().getAccountService().subscribeMeeting(String.valueOf(currentMeetingId));
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				if (result.ok) {
					checkCurrentMeeting();
				}
			}

		}.executeInThreadPool();
	}
	
	/**
	 * Highlights the view and, when delay is above 0, clears the highlight after that many
	 * milliseconds on the main thread; the photo buttons use 300 ms.
	 */
	public synchronized void setSelectedMenuItem(final View imageView, final long delay) {
		setSelectedMenuItem(imageView);
		if (delay > 0) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					clearSelectedMenuItem();
				}
			}, delay);
		}
	}

	public synchronized void setSelectedMenuItem(final View imageView) {
	}

	/**
	 * Removes the tint from the remembered image button, if there is one.
	 */
	public synchronized void clearSelectedMenuItem() {
		ImageView lastSelected = this.lastSelected;
		if (lastSelected != null && lastSelected instanceof ImageView)
			lastSelected.getDrawable().setTintList(null);
	}

	/**
	 * Reuses the child fragment tagged with the set id, or creates one in mode 0 that reports back
	 * through onStickerSend. The old set goes on the back stack only after a real previous
	 * selection, so the first set opened adds no entry.
	 */
	@Override
	public void onStickerSetSelected(int stickerSetID) {
		if (currentStickerSetId == stickerSetID)
			return;
		StickersFragment smilesFragment =
			(StickersFragment)getChildFragmentManager().findFragmentByTag(String.valueOf(stickerSetID));
		if (smilesFragment == null) {
			smilesFragment = new StickersFragment();
			smilesFragment.setStickerSetId(stickerSetID);
			smilesFragment.setMode(0);
			smilesFragment.setStickerSendCallback(this);
		}
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.sticker_container, smilesFragment, String.valueOf(stickerSetID));
		if (currentStickerSetId > 0)
			transaction.addToBackStack(String.valueOf(currentStickerSetId));
		transaction.commit();
		currentStickerSetId = stickerSetID;
	}

	/**
	 * Toggles the panel flag and makes the pre-draw listener cancel the next 14 draw passes. Panel
	 * on with the keyboard up swaps the keyboard for the panel. Panel on with the keyboard down
	 * shows the panel at once if a keyboard height is stored, or else opens the keyboard. Panel
	 * off with the keyboard down opens the keyboard. Panel off with the keyboard up changes
	 * nothing.
	 */
	private void switchSmileVisibility() {
		
		smilesIsActive = !smilesIsActive;
		onDrawSkipFrameCountdown = 14;

		Log.w("TEST", "switchSmileVisibility - smilesIsActive go " + smilesIsActive + " keyboardOpen:" + isSoftKeyboardVisible);

		if (smilesIsActive && isSoftKeyboardVisible) {
			// скрываем клавиатуру, показываем панель смайлов
			LPApplication.hideSoftKeyboard(getActivity(), 0);
			isSoftKeyboardVisible = false;
			currentSoftKeyboardHeight = 0;

			changeSmilesVisibility(false);
		} else if (smilesIsActive && !isSoftKeyboardVisible) {
			// высота клавиатуры известна - сразу показываем смайлы, иначе распахиваем клавиатуру
			if (LPApplication.getInstance().getCurrentKeyboardHeight() != 0) {
				// With the stored height, the panel can take the keyboard's place: the margin is
				// recomputed through onConfigurationChanged without the orientation branch.
				skipOrientationUpdate = true;
				currentSoftKeyboardHeight =
					LPApplication.getInstance().getCurrentKeyboardHeight();
				changeSmilesVisibility(false);
				onConfigurationChanged(configuration == null ? getResources().getConfiguration() : configuration);
			} else {
				msgBox.requestFocus();
				LPApplication.showSoftKeyboard(getActivity(), 1, 0);
				isSoftKeyboardVisible = true;
				currentSoftKeyboardHeight = 0;
			}
		} else if(!smilesIsActive && !isSoftKeyboardVisible) {
			// получаем фокус, чтобы распахнулась клава
			msgBox.requestFocus();
			// The editor takes focus first so the keyboard opens for it; the panel is hidden
			// because the keyboard takes its place.
			LPApplication.showSoftKeyboard(getActivity(), 2, 0);
			isSoftKeyboardVisible = true;
			currentSoftKeyboardHeight = 0;
			smilesRoot.setVisibility(View.GONE);
		}

	}

	/**
	 * true only hides the panel; false shows it with a 300 ms fade-in.
	 */
	public void changeSmilesVisibility(boolean lock) {
		
		if (lock) {
			if (smilesRoot != null && lock) {
				smilesRoot.setVisibility(View.GONE);
			}
		} else {
			smilesRoot.setVisibility(View.VISIBLE);

			final AlphaAnimation aa = new AlphaAnimation(0f, 1f);
			aa.setDuration(300);
			smilesRoot.setAnimation(aa);

			aa.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}

	}
	
	/**
	 * Swaps the input bar for the premium offer when either forceToEasy is true or the account is
	 * not a star and the user's blockCode is 5, and only once there has been at least one message
	 * each way. The list is then anchored above the offer and scrolled to the end after 250 ms.
	 */
	public void checkBlock(boolean forceToEasy) {

		// блок показываем только если уже была переписка в обе стороны
		if (LPApplication.getInstance().getAccountService().getUser() != null && otherUser != null) {
			if ((!LPApplication.getInstance().getAccountService().getUser().isStar && otherUser.blockCode == 5) ||
				forceToEasy) {
				if (otherUser.outMessageCount >= 1 && otherUser.inMessageCount >= 1) {
					root.findViewById(R.id.input_section).setVisibility(View.GONE);
					root.findViewById(R.id.buy_premium_section).setVisibility(View.VISIBLE);
					View chatListViewLayout = root.findViewById(R.id.chat_messages_container);
					RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(chatListViewLayout.getLayoutParams());
					params.addRule(RelativeLayout.ABOVE, R.id.buy_premium_section);
					chatListViewLayout.setLayoutParams(params);
					listToBottom(250);

					AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "block_show", null);
				}
			}
		}
	}

	/**
	 * The keyboard and panel are closed before the sticker goes out as an attach-only message with
	 * empty text.
	 */
	@Override
	public void onStickerSend(int stickerId) {
		hideInput();
		changeSmilesVisibility(true);
		ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();
		attaches.add(new StickerAttach(stickerId));
		sendMessage(null, null, otherUser.login, "", attaches);
	}

	/**
	 * A null photo sends nothing.
	 */
	@Override
	public void onPhotoUploadFinished(Photo photo) {
		// for chat fragment we directly send photo message
		if(photo != null) {
			ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();
			attaches.add(new ImageAttach(photo.mUrl, photo.id));
			sendMessage(null, null, otherUser.login, "", attaches);
		}

	}

	/**
	 * For a meeting answer, the agreement is sent before the location, and the flag is cleared so
	 * the next pick is an ordinary location. Both sends skip the premium check.
	 */
	private void onGeoSend(double latitude, double longitude) {
		if (mapForMeeting) {
			sendMeetingAgree();
			mapForMeeting = false;
		}

		ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();
		attaches.add(new GeoAttach(latitude, longitude));
		sendMessage(null, null, otherUser.login, "", attaches, false);
		mapLayout.setVisibility(View.GONE);
	}

	private void onHelloSend(int messageType) {
		ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();
		attaches.add(new HelloAttach(messageType));
		sendMessage(null, null, otherUser.login, "", attaches);
	}

	/**
	 * Adds a local meeting card once, after history has loaded. The duplicate check scans all
	 * stored rows of type 2, in every chat, for a meeting attach with the same id.
	 */
	public void showMeetingInfo(final int meetingAnswerStatus, final int meetingId) {
		if (!messageLoaded || alreadyAdded)
			return;

		alreadyAdded = true;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// проверяем, нужно ли добавить встречу в чат
				boolean added = false;
				List<ChatMessage> messages;
				messages = new Select().from(ChatMessage.class)
					.where("type = ?", 2)
					.orderBy("timestamp ASC")
					.execute();
				for (ChatMessage chatMessage : messages) {
					if (chatMessage.isMeetMessage()) {
						if (chatMessage.getMeetAttach().getId() == meetingId)
							added = true;
					}
				}

				if (!added) {
					ChatMessage cm = new ChatMessage();
					final ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();

					MeetingAttach meetingAttach = new MeetingAttach(meetingAnswerStatus, meetingId);
					attaches.add(meetingAttach);
					cm.type = 2;
					cm.isRead = 1;
					cm.time = String.valueOf(System.currentTimeMillis() / 1000);
					cm.timestamp = System.currentTimeMillis() / 1000;
					cm.message = "";
					cm.sent = true;
					cm.sendInProgress = false;
					cm.lastSendingTryTime = System.currentTimeMillis();
					// The card's muid is one above the highest muid stored for this user, or
					// 1200000000 when there is none; mid copies it.
					ChatMessage lastChatMessage = new Select().from(ChatMessage.class)
						.where("otherUser = ?", otherUser.getId())
						.limit(1)
						.orderBy("muid DESC")
						.executeSingle();
					if(lastChatMessage != null) {
						cm.muid = lastChatMessage.muid + 1;
						cm.mid = cm.muid;
					} else {
						cm.muid = 1200000000;
						cm.mid = cm.muid;
					}
					cm.attachList = new CopyOnWriteArrayList<AbstractAttach>(attaches);
					// attachData is built by hand in the same type, status and id shape that
					// sendMessage uses for meeting attaches.
					JSONArray jsonArrayAttaches = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("type", meetingAttach.getAttachType());
						jsonObject.put("status", meetingAttach.getStatus());
						jsonObject.put("id", meetingAttach.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					jsonArrayAttaches.put(jsonObject);
					cm.attachData = jsonArrayAttaches.toString();

					// The card goes into the adapter before it is saved, and it is given the user
					// just before the save.
					currentChatAdapter.addMessage(cm);
					chatAdapterWrapper.notifyDataSetChanged();
					cm.otherUser = otherUser;
					cm.save();
					Log.e(">>>>>>>>>>>>>>>>>log", otherUser.login + "   log save " + meetingId);
					currentChatAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * typeOfAttach is passed as the attach's status; meeting replies always skip the premium
	 * check.
	 */
	public void sendMeetingInfo(int typeOfAttach, int meetingId) {
		ArrayList<AbstractAttach> attaches = new ArrayList<AbstractAttach>();
		attaches.add(new MeetingAttach(typeOfAttach, meetingId));
		sendMessage(null, null, otherUser.login, "", attaches, false);
	}

	/**
	 * onBackEvent reapplies the action bar; the keyboard is reopened if it was open before the
	 * pause, and the pre-draw listener, created once, is attached again.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    onBackEvent();

		if (isSoftKeyboardVisible) {
			LPApplication.showSoftKeyboard(getActivity(), 1, 0);
		}

		if (chatListView != null) {
			addPreDrawListener();
			ViewTreeObserver vto = chatListView.getViewTreeObserver();
	        vto.addOnPreDrawListener(preDrawListener);
		}
		if (UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
	}
	
	/**
	 * The keyboard is always hidden here, but isSoftKeyboardVisible is kept, so onResume knows
	 * whether to reopen it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// клавиатуру скрываем всегда, но при возвращении в чат нужно показывать только если она открыта
		// до сворачивания
		LPApplication.hideSoftKeyboard(getActivity(), 0);

		if (chatListView != null && preDrawListener != null) {
			ViewTreeObserver vto = chatListView.getViewTreeObserver();
	        vto.removeOnPreDrawListener(preDrawListener);
			orientationIsChanged = false;
		}
	}


	/**
	 * Acts only when the keyboard is reported visible, is already flagged visible, and has a new
	 * height. It then stores the height, closes the sticker panel and replays the configuration to
	 * move the input bar.
	 */
	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean visible, int currentKeyboardHeight) {
		
		Configuration configuration = null;
		
		if (visible == isSoftKeyboardVisible && visible && currentKeyboardHeight != currentSoftKeyboardHeight && smilesRoot != null) {
			currentSoftKeyboardHeight = currentKeyboardHeight;
			
			if (visible == isSoftKeyboardVisible) {
				smilesIsActive = false;
				smilesRoot.setVisibility(View.GONE);
				skipOrientationUpdate = true;
				configuration = this.configuration;
				onConfigurationChanged(configuration == null ? getResources().getConfiguration() : configuration);
			}
		}
	}
	
	/**
	 * Builds the shared pre-draw listener once; onResume attaches it and onPause removes it.
	 */
	@Override
	protected void addPreDrawListener() {
		if (preDrawListener == null && chatListView != null) {
	        preDrawListener =
	            new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						
						if(root != null) {
							// The baseline is captured once, in portrait, from the first non-zero
							// root height.
							if (isPortrait && rootHeight == 0)
								rootHeight = root.getHeight();
							
							// When the root has shrunk, the input sits at the bottom with no
							// margin and an inactive panel is hidden; the new height becomes the
							// baseline.
							if (rootHeight != 0 && rootHeight > root.getHeight() && !orientationIsChanged) {
								Log.w("TEST", "2 CHANGED rootHeight:" + rootHeight + " root.getHeight():" + root.getHeight()  + " smilesIsActive:" + smilesIsActive + " orientationIsChanged:" + orientationIsChanged);
								if (rootHeight > root.getHeight()) {
									((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;

									if (!smilesIsActive && smilesRoot != null) {
										smilesRoot.setVisibility(View.GONE);
									}
									
								}
								rootHeight = root.getHeight();
								
								useZeroMargin = true;
							}
							
							// When the root has grown, the margin becomes the keyboard height
							// minus the status bar if the panel is open, else 0. For example, 800
							// minus 60 gives 740 px.
							if (rootHeight != 0 && rootHeight < root.getHeight() && !orientationIsChanged) {
								((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin =
									smilesIsActive ? LPApplication.getInstance().getCurrentKeyboardHeight() - LPApplication.getStatusBarHeight(getActivity()) : 0;
								rootHeight = root.getHeight();
							}
							
						}
						
						if (currentChatAdapter != null) {
							if (prevChatListHeight != chatListView.getHeight() && currentChatAdapter.getCount() > 0) {
								
								int prevHeight = chatListView.getHeight();
								int prevPrevChatListHeight = prevChatListHeight;

								// если смайлы или клавиатура открыты - переходим к последнему сообщению
								if (isSoftKeyboardVisible || smilesIsActive) {
									// While the keyboard or panel is open, any height change jumps
									// to the last row so the newest message stays in view.
									chatListView.setSelection(chatListView.getAdapter().getCount() - 1);
								} else {
									orientationIsChanged = false;
								}
								prevChatListHeight = chatListView.getHeight();
							}
						}
						
						// Returning false cancels the draw; switchSmileVisibility loads 14 such
						// passes.
						if (onDrawSkipFrameCountdown > 0) {
							onDrawSkipFrameCountdown--;
							return false;
						}

						// After a rotation, the first pass that draws takes the new root height as
						// the baseline.
						if (orientationIsChanged) {
							orientationIsChanged = false;

							// обновляем высоту после смены ориентации
							rootHeight = root.getHeight();
						}
						return true;
				}};
		}
	}
	
	/**
	 * Called by the system and, with skipOrientationUpdate set, by this class to recompute the
	 * layout. The config is stored before the null checks, so even an early return keeps it for
	 * later replays.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		this.configuration = newConfig;

		if(getActivity() == null || newConfig == null) {
			return;
		}
		
		// ориентация изменилась
		if (isPortrait != LPApplication.getInstance().isPortrait() && !skipOrientationUpdate ) {
			// высота клавиатуры еще неизвестна - закрываем ввод
			if (LPApplication.getInstance().getCurrentKeyboardHeight() == 0) {
				// With no keyboard height stored yet, a rotation closes the panel and keyboard,
				// zeroes the margin, records the new orientation and returns.
				smilesIsActive = false;
				smilesRoot.setVisibility(View.GONE);

				msgBox.clearFocus();
				LPApplication.hideSoftKeyboard(getActivity(), 0);
				isSoftKeyboardVisible = false;
				currentSoftKeyboardHeight = 0;

				((RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;

				isPortrait = LPApplication.getInstance().isPortrait();

				return;
			}

			// иначе отмечаем, что ориентация изменилась, это будет проверено в onPreDraw()
			if (!showInputFieldAnimation) {
				// The stored height is adopted only when no input fade is pending, because a
				// pending fade will store the current height instead.
				currentSoftKeyboardHeight =
					LPApplication.getInstance().getCurrentKeyboardHeight();
			}
			orientationIsChanged = true;
		} 


		// обновляем смайлы
		DisplayMetrics metrics = LPApplication.displayMetrics;
		((RelativeLayout.LayoutParams)smilesRoot.getLayoutParams()).topMargin = baseInputFieldHeight;
		// The panel's top margin follows the base input height; an inactive panel is hidden.
		if (!smilesIsActive) {
			smilesRoot.setVisibility(View.GONE);
		}

		// изменяем отступ поля ввода
		RelativeLayout.LayoutParams vrv1 = (RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams();
		// useZeroMargin starts true and is only ever set to true, so with the panel closed the
		// margin is 0. With the panel open it is the keyboard height minus the status bar, for
		// example 800 minus 60 gives 740 px.
		vrv1.bottomMargin = !smilesIsActive && (useZeroMargin || !isSoftKeyboardVisible)
			? 0 : currentSoftKeyboardHeight - LPApplication.getStatusBarHeight(getActivity());

		// The fade plays only when the bar ends up with no bottom margin; either way the keyboard
		// height is saved for later calls.
		if (showInputFieldAnimation) {
			if (vrv1.bottomMargin == 0) {
				Animation aa = AnimationUtils.loadAnimation(context, R.anim.fadeout);
				root.findViewById(R.id.input_section).startAnimation(aa);
			}
			showInputFieldAnimation = false;

			// сохраняем высоту клавиатуры для будущих вызовов onConfigurationChanged
			LPApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);

		}

		// Only real configuration changes record the new orientation; the flag is always reset so
		// the next call is handled normally.
		if (!skipOrientationUpdate)
			isPortrait = LPApplication.getInstance().isPortrait();
		skipOrientationUpdate = false;
	}
	
	/**
	 * Clears both the panel and keyboard flags, hides both, and drops the input bar to the bottom.
	 * currentSoftKeyboardHeight is kept for the next opening.
	 */
	public void hideInput() {
		smilesIsActive = false;
		msgBox.clearFocus();
		isSoftKeyboardVisible = false;
		LPApplication.getInstance();
		LPApplication.hideSoftKeyboard(getActivity(), 0);
		
		smilesRoot.setVisibility(View.GONE);
		RelativeLayout.LayoutParams vrv = (RelativeLayout.LayoutParams)root.findViewById(R.id.input_section).getLayoutParams();
		vrv.bottomMargin = 0;
		clearSelectedMenuItem();
	}

	/**
	 * Reads the meeting fields and the anonymous flag from the given user, then stores in the
	 * static field the database row with the same uid when one exists. That row takes the given
	 * user's isFakeUser value; otherwise the given user is saved and used as is.
	 */
	public void setOtherUser(OtherUser otherUser) {
		if (otherUser != null) {
			currentMeetingId = otherUser.meetingId;
			currentMeetingForm = otherUser.form;
			currentMeetingType = otherUser.meetingType;
		}
		isAnonymousMode = otherUser.isAnonymousUser;
		OtherUser otherUserFromDb = new Select().from(OtherUser.class)
			.where("uid = ?", otherUser.uid)
			.executeSingle();
		boolean isFakeUser = otherUser.isFakeUser;
		if(otherUserFromDb != null) {
			otherUserFromDb.initORMData();
			CurrentChatFragment.otherUser = otherUserFromDb;
			CurrentChatFragment.otherUser.isFakeUser = isFakeUser;
		} else {
			CurrentChatFragment.otherUser = otherUser;
			otherUser.saveUser();
		}
	}

	/**
	 * Fetches the profile in the background without a dialog; on success the static user is saved
	 * with whatever the account service filled in.
	 */
	public void loadUserProfile() {
		new LPAsyncTask<Void, Void, LPResponse>(null) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				LPResponse response = LPApplication.getInstance().getAccountService().loadOtherUserProfile(otherUser);
				if(response.ok) {
					otherUser.saveUser();
				}
				return response;
			}

			@Override
			protected void onPostExecute(LPResponse response) {
				super.onPostExecute(response);
				if(response.ok && otherUser != null) {
					UserHomeActivity.getInstance();
				}
			}
		}.executeInThreadPool();
	}

	public OtherUser getOtherUser() {
		return otherUser;
	}

	/**
	 * Refreshes the rows, then after 100 ms either scrolls to the new message or counts it as
	 * unread; the block check runs straight away.
	 */
	public void refresh() {
		chatAdapterWrapper.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToNewMessage();
			}
		}, 100);
		
		// check block
		checkBlock(false);
	}

	@Override
	public void updateUI() {
		// 0 shows the input and anything else shows the premium offer. Special users give 1, star
		// accounts give 0, and other users give their blockCode; for example, a non-star account
		// chatting with a user of blockCode 5 gets the offer.
		int visibility = otherUser.isSpecialUser() ? 1 : (LPApplication.getInstance().getAccountService().getUser().isStar ? 0 : otherUser.blockCode);
		root.findViewById(R.id.input_section).setVisibility(visibility == 0 ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.buy_premium_section).setVisibility(visibility == 0 ? View.GONE : View.VISIBLE);

		// если видим то еще поднимаем чат
		if (visibility == 0) {
			// The list is re-anchored above the input bar, undoing the anchoring checkBlock sets
			// to the premium section.
			View chatListViewLayout = root.findViewById(R.id.chat_messages_container);
			RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(chatListViewLayout.getLayoutParams());
			params.addRule(RelativeLayout.ABOVE, R.id.input_section);
			chatListViewLayout.setLayoutParams(params);
			listToBottom(100);
		}

	}
	
	/**
	 * Ordinary sends check premium; meeting and location sends use the overload with false.
	 */
	public void sendMessage(final String captchaToken, final String captchaCode, final String login, final String message, final ArrayList<AbstractAttach> attachList) {
		sendMessage(captchaToken, captchaCode, login, message, attachList, true);
	}
	/**
	 * Builds a local outgoing message of type 1, not yet sent and marked in progress, shows and
	 * saves it (unless this is a captcha retry), then posts it in the background and handles the
	 * reply. The temporary muid and mid are replaced by the server's values on success.
	 */
	public void sendMessage(final String captchaToken, final String captchaCode, final String login, final String message, final ArrayList<AbstractAttach> attachList, final boolean checkPremium) {
		final ChatMessage cm = new ChatMessage();
		cm.type = 1; // этот тип означает отправленное мной
		cm.isRead = 1;
		cm.time = String.valueOf(System.currentTimeMillis()/1000);
		cm.timestamp = System.currentTimeMillis()/1000;
		cm.message = message;
		cm.sent = false;
		cm.sendInProgress = true;
		cm.lastSendingTryTime = System.currentTimeMillis();
		
		ChatMessage lastChatMessage = new Select().from(ChatMessage.class)
			.where("otherUser = ?", otherUser.getId())
			.limit(1)
			.orderBy("timestamp DESC")
			.executeSingle();
		// The temporary id is the newest row's muid plus 1 plus a random number below 1,000,000,
		// or 2,000,000,000 plus such a number when the chat is empty.
		if(lastChatMessage != null) {
			cm.muid = lastChatMessage.muid + 1 + (int) (Math.random()*1000000);
			cm.mid = cm.muid;
		} else {
			cm.muid = (int) (Math.random()*1000000) + 2000000000;
			cm.mid = cm.muid;
		}
		
		if(attachList != null) {
			cm.attachList = new CopyOnWriteArrayList<AbstractAttach>(attachList);
			try {
				JSONArray jsonArrayAttaches = new JSONArray();
				for (AbstractAttach attach : attachList) {
					JSONObject jsonObject = new JSONObject();
					// Each attach type that is handled is written with the fields its subclass
					// exposes: types 2, 3, 7, 8 and 9 are cast to image, sticker, geo, meeting and
					// hello attaches. Other types add nothing, and an empty array leaves
					// attachData unset.
					if (attach.attachType == 2) {
						jsonObject.put("type", attach.getAttachType());
						jsonObject.put("url", attach.getMediaURL());
						jsonObject.put("photoId", ((ImageAttach) attach).getUploadedPhotoId());
						jsonArrayAttaches.put(jsonObject);
						LPApplication.sendFireBaseEvent("Personal_message_Send_photo", null);
					} else if (attach.attachType == 3) {
						jsonObject.put("type", attach.getAttachType());
						jsonObject.put("id", ((StickerAttach) attach).getStickerID());
						jsonArrayAttaches.put(jsonObject);
					} else if (attach.attachType == 7) {
						jsonObject.put("type", attach.getAttachType());
						jsonObject.put("latitude", ((GeoAttach) attach).getLat());
						jsonObject.put("longitude", ((GeoAttach) attach).getLon());
						jsonArrayAttaches.put(jsonObject);
					} else if (attach.attachType == 8) {
						jsonObject.put("type", attach.getAttachType());
						jsonObject.put("status", ((MeetingAttach) attach).getStatus());
						jsonObject.put("id", ((MeetingAttach) attach).getId());
						jsonArrayAttaches.put(jsonObject);
					} else if (attach.attachType == 9) {
						jsonObject.put("type", attach.getAttachType());
						jsonObject.put("msg_type", ((HelloAttach) attach).getMsgType());
						jsonArrayAttaches.put(jsonObject);
					}
				}

				Log.v("ActiveAndroid", "attachData:" + jsonArrayAttaches.toString());

				if (jsonArrayAttaches.length() > 0) {
					cm.attachData = jsonArrayAttaches.toString();
				}
			}
			catch (Exception e) {
				// A JSON failure abandons the send before anything is shown or posted.
				return;
			}
		}

		// Both the local insert and the send task run on the UI thread of the attached activity;
		// when there is none, nothing happens.
		if (getActivity() == null)
			return; // this should never happen, but..
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				// A captcha retry carries a code, and its message is already in the list, so only
				// the first attempt inserts, saves, scrolls and updates the message list screen.
				if(captchaCode == null) {

					currentChatAdapter.addMessage(cm);
					chatAdapterWrapper.notifyDataSetChanged();
					cm.otherUser = otherUser;
					cm.save();

					// Fewer than 10 rows below the last visible one counts as near the bottom. For
					// example, 100 rows with row 95 visible gives 5, so the list scrolls smoothly;
					// otherwise it jumps after 250 ms.
					if (currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() < 10) {
						chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
						unreadedMessageCounter = 0;
					} else {
						listToBottom(250);
					}
					
					// помечаем все прочитанным
					unreadedMessageCounter = 0;
					// Sending marks the whole chat as read and hides the badge.
					unreadMessagePosition = 0;
					getCurrentChatManager().markAllMessagesAsReaded(null);
					updateUnreadedMessagesBadge();
					
					// refresh messages list
					MessagesFragment messagesFragment =
						(MessagesFragment)context.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.MESSAGES_TAG);
					// The message list screen, if present, gets this message as the latest one for
					// this login.
					if(messagesFragment != null) {
						messagesFragment.refreshAll(new ArrayList<ChatMessage>(Arrays.asList(cm)), otherUser.login);
					}
				}
				new LPAsyncTask<Object, Void, LPResponse>(null) {

					@Override
					protected LPResponse doInBackground(Object... params) {
						Log.e(TAG, "doInBackground: send task started");
						LPResponse result = new LPResponse(-1, "", "");
						// For a user with adSupported, a non-star account gets a local LPResponse
						// with code 8 instead of a network call. A star account sends, then clears
						// adSupported and saves the user.
						if (otherUser.adSupported && checkPremium) {
							if (!LPApplication.getInstance().getAccountService().getUser().isStar) {
								result =
									new LPResponse(8, "", "");
							} else {
								result = LPApplication.getInstance().getAccountService().
									sendMessage(login, cm, captchaToken, captchaCode);
								otherUser.adSupported = false;
								otherUser.saveUser();
							}
						} else {
							result = LPApplication.getInstance().getAccountService().
									sendMessage(login, cm, captchaToken, captchaCode);
						}

						return result;
					}

					@Override
					protected void onPostExecute(final LPResponse result) {
						Log.e(TAG, "onPostExecute: send task completed, result " + result);

						super.onPostExecute(result);
						if (!result.ok) {
							// A captcha request leaves the message in progress and opens the popup
							// with the picture and service from the detail object; the retry comes
							// back through sendMessage with the captcha values.
							if (result.errno == 16) {
								// request for captcha
								String base64Image = "";
								String captchaServ = "";
								JSONObject errorDetails = result.jsResponse.optJSONObject("detail");
								if (errorDetails != null) {
									base64Image = errorDetails.optString("cappic");
									captchaServ = errorDetails.optString("capserv");

									if (UserHomeActivity.getInstance() != null)
										UserHomeActivity.getInstance().showCaptchaPopup(
											CurrentChatFragment.this, base64Image, captchaServ, login, cm, attachList);
								}
							} else if (result.errno == 2) {
								// The server's error text is shown if present, or a default
								// not-found message; the local row is then deleted and removed by
								// its temporary muid.
								LPApplication.getInstance().showToast(result.jsResponse.optString(
									"error", LPApplication.getInstance().getString(R.string.err_message_user_not_found)), Toast.LENGTH_LONG);
								cm.delete();
								getCurrentChatAdapter().removeItem(cm.muid);
								refresh();
							} else if (result.errno == 8) {
								// The message is kept and shown as restricted with the server's
								// text. For a user that is not fake, it is also handed to the
								// activity as adSupportedMessage, and adSupported is cleared.
								cm.showRestrictions = true;
								cm.sendInProgress = false;
								if (!otherUser.isFakeUser && UserHomeActivity.getInstance() != null) {
									UserHomeActivity.getInstance().adSupportedMessage = cm;
									otherUser.adSupported = false;
									otherUser.saveUser();
								}
								cm.restrictionsText = result.strErr.toString();

								cm.save();
								refresh();

								AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "block_show", null);

							}
							else {
								// Any other failure deletes and removes the local message.
								cm.delete();
								getCurrentChatAdapter().removeItem(cm.muid);
								refresh();
							}
						}
						else {
							// The row is removed under its temporary muid before the server's
							// time, mid and muid are applied, then added back, so the adapter keys
							// it by the new muid. Missing fields keep the local values.
							synchronized (UserHomeActivity.sendMessageLock) {
								currentChatAdapter.removeItem(cm.muid);

								cm.timestamp = result.jsResponse.optLong("time", cm.timestamp);
								cm.mid = result.jsResponse.optLong("mid", cm.mid);
								cm.muid = result.jsResponse.optLong("muid", cm.muid);
								cm.sent = true;
								cm.sendInProgress = false;
								cm.save();

								// Counting the outgoing message may meet checkBlock's one-each-way
								// condition straight away.
								messagesManager.setMore(1);
								otherUser.outMessageCount += 1;
								currentChatAdapter.addMessage(cm);
								UserHomeActivity.getInstance();
								UserHomeActivity.messageWasSended = true;
								chatAdapterWrapper.notifyDataSetChanged();
								// check block
								checkBlock(false);
							}
							LPApplication.sendFireBaseEvent("message_answer", null);
						}

					}

				}.executeInThreadPool();
			}
		});
		
	}
	
	/**
	 * Scrolls to the last row after the given delay; the index comes from the wrapped adapter's
	 * count.
	 */
	private void listToBottom(int time) {
		// переходим к последнему сообщению в списке
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				chatListView.setSelection(currentChatAdapter.getCount() - 1);
			}
		}, time);
	}

	/**
	 * True when fewer than 10 rows lie below the last visible one. For example, 100 rows with row
	 * 85 visible gives 15, so this returns false.
	 */
	public boolean checkIsNearBottom() {
		return !(currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() >= 10);
	}

	/**
	 * Away from the bottom, the first unread position is recorded only when the counter is 0, so
	 * it keeps pointing at the oldest unread row. Near the bottom, the list scrolls and everything
	 * is marked read.
	 */
	public void scrollToNewMessage() {
		if (!checkIsNearBottom()) {
			if (unreadedMessageCounter == 0) {
				unreadMessagePosition = currentChatAdapter.getCount(); // index of first unreaded message
			}
			unreadedMessageCounter = unreadedMessageCounter + 1;
		}
		else {
			chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
			unreadedMessageCounter = 0;
			getCurrentChatManager().markAllMessagesAsReaded(null);
		}
		
		updateUnreadedMessagesBadge();
	}
	

	/**
	 * The badge stays in the layout but is hidden (INVISIBLE) at 0 or below; otherwise it reads,
	 * for example, "+ 3".
	 */
	public void updateUnreadedMessagesBadge() {
		
		if (unreadedMessageCounterBadge != null) {
			if (unreadedMessageCounter <= 0) {
				unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
			}
			else {
				unreadedMessageCounterBadge.setText("+ " + String.valueOf(unreadedMessageCounter));
				unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void cleanUp() {
	}
	
	public MessagesManager getCurrentChatManager() {
		return messagesManager;
	}
	
	public CurrentChatAdapter getCurrentChatAdapter() {
		return currentChatAdapter;
	}
	
	public ChatAdapter getCurrentChatAdapterWrapper() {
		return chatAdapterWrapper;
	}
	
	/**
	 * prepareAppendTask turns off loading from the top until cleanUpAppendTask turns it back on;
	 * restartAppending runs cacheInBackground and appendCachedData again.
	 */
	private void resetData() {
		Log.e(TAG, "about to update (reset) data");

		chatAdapterWrapper.prepareAppendTask();
		chatAdapterWrapper.restartAppending();
	}

	private GoogleMap mapView;
	private Marker marker;
	private void loadAddresses(final double lat, final double lon) {
		loadAddresses.setVisibility(View.VISIBLE);
		final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				List<Address> lst = new ArrayList<>();
				final List<AddressData> result = new ArrayList<>();
				try {
					lst = geocoder.getFromLocation(lat, lon, 5);
				} catch (IOException e) {
					e.printStackTrace();
				}
				for (Address address : lst) {
					String addressLine = address.getAddressLine(0);
					String featureName = address.getFeatureName();
					result.add(new AddressData(address.getLatitude(), address.getLongitude(), featureName, addressLine));
				}
				addresses.post(new Runnable() {
					@Override
					public void run() {
						loadAddresses.setVisibility(View.GONE);
						addressesAdapter.setItems(result);
					}
				});
			}
		});
	}

	private View mapLayout;
	private View loadAddresses;
	private RecyclerView addresses;
	private GeoItemAdapter addressesAdapter;


	/**
	 * Location tools and the click listeners are set only when both location permissions are
	 * granted (request codes 8001 and 8002) and the map exists.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		if (checkGeoPermission() && map != null) {
			mapView = map;
			mapView.getUiSettings().setMyLocationButtonEnabled(true);
			mapView.setMyLocationEnabled(true);
			mapView.setOnMyLocationChangeListener(this);
			mapView.setOnMapClickListener(this);
			mapView.setOnMyLocationButtonClickListener(this);
		}
	}

	public boolean checkGeoPermission() {
		return  checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001) &&
			checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
	}

	/**
	 * Only the first fix, while there is no marker yet, moves the camera to zoom 16 and drops a
	 * marker there through onMapClick, which also loads addresses; later fixes only update
	 * myLocation.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		myLocation = location;
		if (marker == null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 16f);
			mapView.moveCamera(cameraUpdate);
			onMapClick(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
		}
	}

	/**
	 * Only one marker exists at a time, and every tap starts a new address lookup for that point.
	 */
	@Override
	public void onMapClick(LatLng latLng) {
		if (marker != null) {
			marker.remove();
		}
		MarkerOptions options = new MarkerOptions()
			.position(latLng);
		marker = mapView.addMarker(options);
		loadAddresses(latLng.latitude, latLng.longitude);
	}

	@Override
	public boolean onMyLocationButtonClick() {
		if (myLocation != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 16f);
			mapView.moveCamera(cameraUpdate);
		}
		// Returning false lets the map's default my-location behaviour run after the camera move.
		return false;
	}

	/**
	 * In the background, saves the account's own first meeting and then requests the subscribed
	 * meetings. On the UI thread, saves every meeting from the reply, gives all stored meetings to
	 * the adapter, and looks for this chat's meeting only when no id came from setOtherUser.
	 */
	private void checkMyCurrentMeeting() {
		new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {
			private List<Meeting> meetingsList = new ArrayList<>();

			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				// моя собственная встреча
				LPResponse myMeeting = LPApplication.getInstance().getAccountService().getMyMeeting();
				if (myMeeting.ok) {
					JSONArray meetings = myMeeting.jsResponse.optJSONArray("meetings");
					if (meetings != null && meetings.length() > 0) {
						JSONObject meetingJson = meetings.optJSONObject(0);
						if (meetingJson != null) {
							int id = meetingJson.optInt("id");
							int type = meetingJson.optInt("type");
							int form = meetingJson.optInt("form");
							Meeting meeting = new Meeting(id, type, form);
							meetingsList.add(meeting);
							meeting.save();
						}
					}
				}
				return LPApplication.getInstance().getAccountService().getSubscribedMeeting();
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				if (currentMeetingId > 0) {
					Meeting meeting = new Meeting(currentMeetingId, currentMeetingType, currentMeetingForm);
					meetingsList.add(meeting);
					meeting.save();
				}
				// ищем встречу с собеседником только если она еще не известна
				boolean lookForMeeting = currentMeetingId <= 0;
				if (result.ok) {
					JSONArray meetings = result.jsResponse.optJSONArray("meetings");
					if (meetings != null && meetings.length() > 0) {
						for (int i = 0; i < meetings.length(); i++) {
							JSONObject meetingJson = meetings.optJSONObject(i);
							if (meetingJson != null) {
								int id = meetingJson.optInt("id");
								int type = meetingJson.optInt("type");
								int form = meetingJson.optInt("form");
								JSONObject profile = meetingJson.optJSONObject("prof");
								// Each match overwrites the earlier ones, so if two entries carry
								// this user's uid, the later one wins.
								if (lookForMeeting && profile != null
									&& profile.optLong("uid", 0L) == otherUser.uid) {
									currentMeetingId = id;
									currentMeetingType = type;
									currentMeetingForm = form;
								}
								Meeting meeting = new Meeting(id, type, form);
								meetingsList.add(meeting);
								meeting.save();
							}
						}
					}
				}
				List<Meeting> allMeetings = new Select().from(Meeting.class).execute();
				currentChatAdapter.addMeetings(allMeetings);
				// checkCurrentMeeting is called here only when this lookup found the id; an id
				// from setOtherUser was already checked in onCreateView.
				if (currentMeetingId > 0 && lookForMeeting) {
					checkCurrentMeeting();
				}
			}
		}.executeInThreadPool();
	}

	/**
	 * Reads this account's answer status for the meeting in the background, defaulting to 0, then
	 * adds the card when the request succeeded, the fragment is attached, and the chat came from
	 * the meeting list or the status is above 0.
	 */
	private void checkCurrentMeeting() {
		new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected LPResponse doInBackground(Void... params) {
				LPResponse response = LPApplication.getInstance().getAccountService()
					.getMyAnswerStatus(String.valueOf(currentMeetingId));
				if (response.ok) {
					currentMeetingAnswerStatus = response.jsResponse.optInt("status", 0);
					Log.d(TAG, "currentMeetingAnswerStatus = " + currentMeetingAnswerStatus);
				}
				return response;
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				Log.v("TEST", "currentMeetingId:" + currentMeetingId);
				if (result.ok && currentMeetingId > 0 && isAdded()
					&& (fromMeetingList || currentMeetingAnswerStatus > 0)) {
					showMeetingInfo(currentMeetingAnswerStatus, currentMeetingId);
				}
			}
		}.executeInThreadPool();
	}

	/**
	 * answerType 0 with form 2 agrees straight away; other forms open the map so a place is sent
	 * with the agreement. Any other answerType sends a meeting attach with status 2.
	 */
	@Override
	public void onAgreeClick(int meetingId, int answerType, int meetingForm) {
		if (answerType == 0) {
			if (meetingForm == 2) {
				sendMeetingAgree();
			} else {
				showMapContainer(true);
			}
		} else {
			sendMeetingInfo(2, meetingId);
		}
	}

	public void setFromContactList(boolean fromContactList) {
		this.fromContactList = fromContactList;
	}

	/**
	 * When true, the meeting card is added even with an answer status of 0.
	 */
	public void setFromMeetingList(boolean fromMeetingList) {
		this.fromMeetingList = fromMeetingList;
	}

	/**
	 * Lists the geocoded addresses under the map; tapping one sends its coordinates through
	 * onGeoSend.
	 */
	class  GeoItemAdapter extends RecyclerView.Adapter<GeoItemAdapter.GeoViewHolder> {

		private List<AddressData> items = new ArrayList<>();
		private LayoutInflater mInflater = (LayoutInflater)LPApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		class GeoViewHolder extends RecyclerView.ViewHolder {

			private TextView title;
			private TextView name;
			private AddressData addressData;

			public GeoViewHolder(View itemView) {
				super(itemView);
				title = (TextView)itemView.findViewById(com.paginate.R.id.title);
				name = (TextView)itemView.findViewById(R.id.name);

				// The click handler reads the holder's current addressData, so it follows whatever
				// bind set last.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onGeoSend(addressData.getLat(), addressData.getLon());
					}
				});
			}

			public void bind(AddressData addressData) {
				this.addressData = addressData;
				title.setText(addressData.getTitle());
				name.setText(addressData.getName());

				// The second line is hidden when the address has no name.
				if (addressData.getName() == null || addressData.getName().isEmpty()) {
					name.setVisibility(View.GONE);
				} else {
					name.setVisibility(View.VISIBLE);
				}
			}
		}

		/**
		 * Replaces the whole list with the new lookup's results.
		 */
		public void setItems(List<AddressData> items) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}

		@Override
		public GeoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new GeoViewHolder(mInflater.inflate(R.layout.address_item, parent, false));
		}

		@Override
		public void onBindViewHolder(GeoViewHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Endless wrapper around currentChatAdapter that loads from the top by default. The inherited
	 * flags is1stCall, fromPull and manualUpdate steer each cycle, and data carries one loaded
	 * page from the cacheInBackground callback to appendCachedData.
	 */
	public class ChatAdapter extends LPEndlessAdapter {

		private AtomicBoolean is1stPage = new AtomicBoolean(true);
		private List<ChatMessage> data = new ArrayList<ChatMessage>();

		public ChatAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_loading);
			setFromTop(true);
		}

		/**
		 * During a pull refresh, the pending row is swapped for an invisible layout; otherwise the
		 * pending row's round spinner is hidden.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			View pendingView = super.getPendingView(parent);
			if (pendingView != null) {

				/*
				 * при pull to refresh используем невидимое представление загрузки
				 */
				if (!fromPull.get())
					pendingView.findViewById(R.id.loading_round).setVisibility(View.GONE);
				else
					pendingView = ((LayoutInflater)LPApplication.getInstance().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_invisible, parent, false);
			}

			return pendingView;
		}

		@Override
		public void prepareAppendTask() {
			setFromTop(false);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(true);
		}


		@Override
		public ListAdapter getWrappedAdapter() {
			return super.getWrappedAdapter();
		}

		/**
		 * Always returns false and delivers results through the loadMessages callback. On the
		 * first call with rows already present, it only records their count as the manager's
		 * position. A pull resets the manager to the start, with offset -1.
		 */
		@Override
		public boolean cacheInBackground() {
			// при первом вызове уже загруженные из БД сообщения не запрашиваем повторно
			if (is1stCall.get()) {
				int currentCount = getWrappedAdapter().getCount();
				if (currentCount > 0) {
					messagesManager.currentMessagesNumber = currentCount;
					return false;
				}
			}

			if (fromPull.get()) {
				// запрашиваем самые первые из бд в случае Pull To Refresh
				messagesManager.currentMessagesNumber = 0;
				messagesManager.currentDBOffset = -1;
			}

			is1stPage.set(messagesManager.currentMessagesNumber == 0);

			messagesManager.loadMessages(new IManagerUsersCallback() {
				@Override
				public int onFinish(List result) {

					if (result != null) {
						data = result;
					}

					final CurrentChatAdapter currentChatAdapterWrapper = (CurrentChatAdapter) getWrappedAdapter();

					// The adapter works out which loaded messages are new, and its
					// addedMessagesCount is what the callback returns; addData then runs on the UI
					// thread.
					currentChatAdapterWrapper.checkMessagesToAdd(data);

					Log.e(TAG, "loadMessages: " + data.size() + " messages " + " addedMessagesCount:" + currentChatAdapterWrapper.addedMessagesCount);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((IAddData) getWrappedAdapter()).addData(data);
						}
					});

					// The meeting card is requested at most once, on the first load with a known
					// meeting; messageLoaded is set either way.
					if (currentMeetingId > 0 && (fromMeetingList || currentMeetingAnswerStatus > 0) && !messageLoaded) {
						messageLoaded = true;
						showMeetingInfo(currentMeetingAnswerStatus, currentMeetingId);
					}

					messageLoaded = true;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});

					return currentChatAdapterWrapper.addedMessagesCount;
				}

				@Override
				public void onException(LPResponse response) {
					Log.e(TAG, "loadMessages error: " + response.strErr);
				}
			});

			return false;
		}

		/**
		 * The first cycle with no data only ends the pull spinner. Otherwise, incoming rows (type
		 * 0) and the others are counted, and the user's counts are raised but never lowered, which
		 * feeds checkBlock.
		 */
		@Override
		public void appendCachedData() {
			if (is1stCall.get()) {
				is1stCall.set(false);
				if (data.size() == 0) {
					if (fromPull.get()) {
						fromPull.set(false);

						// выключаем анимацию Pull To Refresh
						((SwipeRefreshLayoutBottom) chatListView.getParent()).setRefreshing(false);
					}
					return;
				}
			}

			Point currentListPos = getCurrentListPos();

			if (data.size() > 0) {
				int ic = 0;
				int oc = 0;
				for (ChatMessage message : data) {
					if (message.type == 0)
						ic++;
					else
						oc++;
				}

				if (ic > otherUser.inMessageCount)
					otherUser.inMessageCount = ic;
				if (oc > otherUser.outMessageCount)
					otherUser.outMessageCount = oc;

				if(fromPull.get()) {

					checkBlock(false);

					// если мы в конце листа то, прокручиваем к последнему, иначе - увеличиваем счетчик
					Log.v("TEST", "----(getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()):" + (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()));
					// After a pull, the list jumps to the end when near the bottom. Otherwise the
					// new rows count as unread: with 120 rows and 3 added, the counter grows by 3
					// and the first unread position becomes 117.
					if (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition() < 10) {
						listToBottom(0);
					} else {
						unreadedMessageCounter += ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
						unreadMessagePosition = getWrappedAdapter().getCount() -
							((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
						updateUnreadedMessagesBadge();
					}
				} else {
					// For an older page inserted at the top, the list selects index
					// addedMessagesCount; with 20 added, row 20 is the row that was first before,
					// and the unread position moves down by the same amount.
					currentListPos.x = ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
					restoreListPos(currentListPos);

					if (unreadedMessageCounter > 0) {
						unreadMessagePosition += ((CurrentChatAdapter) getWrappedAdapter()).addedMessagesCount;
					}
				}
			}

			// data is cleared after every append, so the next callback starts from an empty page.
			data.clear();

			if(fromPull.get()) {
				// выключаем анимацию Pull To Refresh
				((SwipeRefreshLayoutBottom) chatListView.getParent()).setRefreshing(false);

				fromPull.set(false);
			}
		}

		public void setShowLoadingMessage(boolean b) {}

	}

	/**
	 * Returns the first visible position as x and its top offset as y; restoreListPos uses only x.
	 */
	public Point getCurrentListPos() {
		int y = chatListView.getFirstVisiblePosition();
		View v = chatListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		Point result = new Point(y, top);
		return result;
	}

	/**
	 * Starts true and is set true again by the pre-draw listener when the root shrinks.
	 */
	private boolean useZeroMargin = true;

	public void restoreListPos(Point result) {
		// restores list view at saved position
		final Point point = result;
		// Posted to the list's queue so the selection happens after the pending data change is
		// processed.
		chatListView.post(new Runnable() {
			@Override
			public void run() {
				chatListView.setSelection(point.x);
			}
		});
	}

	/**
	 * Adds, in display order 0, 1 and 2, the video call, profile avatar and more items. Special
	 * users get neither call nor more, and the avatar is left out when this chat sits inside a
	 * profile screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (getActivity() != null && otherUser != null) {

			if (!otherUser.isSpecialUser()) {
				menu.add(0, MENU_ID_CHAT_MORE, 2, "").setIcon(R.drawable.ic_more_menu).setShowAsAction
				(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
			}

			// если чат открыт не из профиля, показываем кнопку перехода в профиль
			if(!(parentFragment instanceof OtherUserProfileFragment)) {
				menu.add(0, MENU_ID_CHAT_PROFILE, 1, "")
					.setIcon(R.drawable.img_chat_profile_icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.geo_chat_action_bar_menu_view, null);
				menu.findItem(MENU_ID_CHAT_PROFILE).setActionView(v);
				v.findViewById(R.id.adminStatusIcon).setVisibility(View.GONE);
				ImageView avatarView = (ImageView) v.findViewById(R.id.geoChatAvatar);
				// With no avatar URL, a stub drawable is chosen from the user's uid; otherwise a
				// circular image is loaded from the URL, with its last "@" replaced by "m_".
				if (otherUser.avatarURL.isEmpty()) {
					avatarView.setImageResource(
						LPApplication.getInstance().getResources().getIdentifier(
							"random_stub_" + LPApplication.getInstance().getStubIconResourceId(otherUser.uid), "drawable",
							LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
				} else {
					ImageLoaderHelper.getInstance().loadCircleImage(
						LPApplication.replaceFromEnd(otherUser.avatarURL, "@", "m_"), avatarView,
						0, null, true,
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
						null, 300, null, R.drawable.img_upload_photo_stub);
				}

				v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (isAllowItemClick()) {
							if (!otherUser.isSpecialUser()) {
								LPApplication.hideSoftKeyboard(getActivity());
								OtherUserProfileFragment f = new OtherUserProfileFragment();
								f.setUser(otherUser);
                                f.setMode(1);
								UserHomeActivity.addFragment(f, "ru.zendavex.ui.OtherUserProfileFragment", false);
							}
							// Item clicks are disabled after any tap on the avatar, even for
							// special users, for whom nothing opens.
							setAllowItemClick(false);
						}
					}
				});
			}

			if (!otherUser.isSpecialUser())
				menu.add(0, MENU_ID_CHAT_VIDEOCALL, 0, "").setIcon(R.drawable.ic_call_btn).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
				);
		}

		return true;
	}

	public static final int MENU_ID_CHAT_VIDEOCALL = 3;
	public static final int MENU_ID_CHAT_MORE = 91;

	/**
	 * The call item is guarded by isAllowItemClick and logs an analytics event with the user's
	 * uid. It then refuses users who block incoming calls or do not support video, asks for
	 * payment when calls are not yet allowed, and otherwise opens the call screen unless one is
	 * already shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ID_CHAT_VIDEOCALL) {
			if (isAllowItemClick()) {
				setAllowItemClick(false);

				// event log
				Bundle analyticsBundle = new Bundle();
				analyticsBundle.putInt("is_call_available", 1);
				analyticsBundle.putString("from_section", "chat");
				analyticsBundle.putString("to_crc", String.valueOf(otherUser.uid));
				LPApplication.sendFireBaseEvent("videocall_try", analyticsBundle);

				// Hides the call notification with id 21 before any call attempt.
				CallNotificationService.hideNotification(getActivity(), 21);
				if (otherUser.isDisableIncomeCall == 1) {
					LPApplication.getInstance().showToast(R.string.str_videocall_not_allowed, Toast.LENGTH_LONG);
				} else if (otherUser.isVideoCall == 0) {
					LPApplication.getInstance().showToast(R.string.str_videocall_not_supported, Toast.LENGTH_LONG);
				} else {
					if (otherUser.isAllowVideoCall == 0) {
						payContact();
					} else {
						if (!UserHomeActivity.findFragment("ru.zendavex.ui.VideoCallFragment")) {
							UserHomeActivity.addFragment(VideoCallFragment.getInstance(
								otherUser, false, false
							), "ru.zendavex.ui.VideoCallFragment", false);
						}
					}
				}
			}
		}
		// Deleted users get no menu; the keyboard is hidden before the popup appears.
		if (item.getItemId() == MENU_ID_CHAT_MORE) {
			if (otherUser.isDeleted())
				return false;

			// убираем клавиатуру при переходе в меню
			LPApplication.hideSoftKeyboard(getActivity(), 0);

			PopupMenu popup = new PopupMenu(getActivity(), getActivity().findViewById(item.getItemId()));
			popup.getMenuInflater().inflate(R.menu.manage_user_menu, popup.getMenu());
			// The favourite entries are removed from this popup, and exactly one of block and
			// unblock is kept, depending on whether the user is already blocked.
			popup.getMenu().removeItem(R.id.user_to_favorite);
			popup.getMenu().removeItem(R.id.user_from_favorite);

			if (otherUser.isBlocked()) {
				popup.getMenu().removeItem(R.id.user_block);
			}
			else {
				popup.getMenu().removeItem(R.id.user_unblock);
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.user_to_favorite:
					case R.id.user_from_favorite:
						new LPAsyncTask<String, Void, String>(null) {
							private LPResponse response = null;

							@Override
							protected void onPreExecute() {
								showDialog = false;
								setCancelable(false);
								super.onPreExecute();
							}

							@Override
							protected String doInBackground(String... params) {
								response =
									LPApplication.getInstance().getAccountService().
										moveToDir(params[0], params[1]);
								if (!response.ok) {
									// Error in moving profile to/from favorite list profile:
									Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
								}
								else {
									// success
									otherUser.isFavourite = !otherUser.isFavourite;
									otherUser.isBlocked = false;
									otherUser.isDeleted = false;
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								if (getActivity() != null)
									getActivity().invalidateOptionsMenu();
							}
						}.execute(otherUser.login, item.getItemId() == R.id.user_to_favorite ?
							"fav" : "res");
						return true;
					case R.id.user_block:
					case R.id.user_unblock:
						// The block task moves the login to "blk" or "res"; on success it flips
						// isBlocked and clears the favourite and deleted flags, then rebuilds the
						// menu.
						new LPAsyncTask<String, Void, String>(null) {
							private LPResponse response = null;

							@Override
							protected void onPreExecute() {
								showDialog = false;
								setCancelable(false);
								super.onPreExecute();
							}

							@Override
							protected String doInBackground(String... params) {
								response =
									LPApplication.getInstance().getAccountService().
										moveToDir(params[0], params[1]);
								if (!response.ok) {
									// Error in moving profile to/from blocked list:
									Log.e(TAG, "errno " + response.errno + ", " + response.strErr);
								}
								else {
									// success
									otherUser.isBlocked = !otherUser.isBlocked;
									otherUser.isFavourite = false;
									otherUser.isDeleted = false;
								}
								return null;
							}

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								if (getActivity() != null)
									getActivity().invalidateOptionsMenu();
							}
						}.execute(otherUser.login, item.getItemId() == R.id.user_block ?
							"blk" : "res");
						return true;
					// Opens the complaint screen for this login.
					case R.id.user_show_complain:
						ComplainsFragment f = new ComplainsFragment();
						f.setLogin(otherUser.login);
						UserHomeActivity.addFragment(f, "ru.zendavex.ui.ComplainsFragment", false);
						return true;
					default:
						return true;
					}

				}
			});
			popup.show();
			return true;

		}

		return false;
	}

	/**
	 * Opens the call screen unless one is already in the fragment stack.
	 */
	public void showCallScreen() {
		if (!UserHomeActivity.findFragment("ru.zendavex.ui.VideoCallFragment")) {
			UserHomeActivity.addFragment(VideoCallFragment.getInstance(
				otherUser, false, false
			), "ru.zendavex.ui.VideoCallFragment", false);
		}
	}

	/**
	 * Records the pay source before starting the contact purchase for this login.
	 */
	public void payContact() {
		LPApplication.getInstance().getAccountService().sendPaySource(PaySource.PAY_CONTACT);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("login", otherUser.login));
		LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "contact_add", params, true);
	}

	/**
	 * Returns the name followed by ", age" only outside anonymous mode and for ages 18 and up. For
	 * example, age 25 gives "NAME, 25" while age 17 gives just the name; null is returned when
	 * detached or when there is no user.
	 */
	@Override
	public String getActionBarTitle() {
		StringBuilder sb = new StringBuilder();
		if (getActivity() != null && otherUser != null) {
				sb.append(otherUser.getLtrName());
				sb.append(isAnonymousMode ? "" : (otherUser.age >= 18 ? ", " + otherUser.age : ""));
		}
		else {
			return null;
		}
		return sb.toString();
	}

	@Override
	public void onInitEvent() {
		UserHomeActivity activity = UserHomeActivity.getInstance();
		if (activity != null) {
			LPApplication.hideSoftKeyboard(activity, 0);
		}
	}

	/**
	 * Restores the action bar, then after 150 ms takes any pending unread delta off the global
	 * count if the list is near the bottom. When returning from the sticker set screen, it reloads
	 * the panel and keeps the selected set if it is still visible, falling back to the first
	 * visible set or id 1.
	 */
	@Override
	public void onBackEvent() {
		setupActionBar();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkIsNearBottom() && unreadedMessagesDelta > 0) {
					// reduce newmess counter
					UserHomeActivity.getInstance();
					UserHomeActivity.newmess -= unreadedMessagesDelta;
					unreadedMessagesDelta = 0;
				}
			}
		}, 150);
		if (UserHomeActivity.getInstance().fragment instanceof StickerSetFragment) {
			List<StickerSet> stickerSets = new Select().from(StickerSet.class)
				.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
				.orderBy("sortPosition ASC")
				.execute();
			int currentSelected = stickerSetListAdapter.getSelectedItem();
			int currentVisibleNumber;
			int stickerSetId = stickerSetListAdapter.getItem(currentSelected).stickerSetId;
			Log.v("TEST", "currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);
			currentVisibleNumber = new Select().from(StickerSet.class)
				.where("stickerSetId = ? and isVisibleOnPanel = ?", stickerSetId, true)
				.count();
			if (currentVisibleNumber == 0) {
				StickerSet stickerSet = new Select().from(StickerSet.class)
					.where("isOwned = ? and isVisibleOnPanel = ?", true, true)
					.orderBy("sortPosition ASC")
					.executeSingle();
				stickerSetId = stickerSet != null ? stickerSet.stickerSetId : 1;
			}
			// The selection index is looked up again in the reloaded list, since sets may have
			// been added, hidden or reordered.
			for (int i = 0; i < stickerSets.size(); ++i) {
				if (stickerSets.get(i).stickerSetId == stickerSetId)
					currentSelected = i;
			}
			Log.v("TEST", "currentVisibleNumber:" + currentVisibleNumber + " currentSelected:" + currentSelected + " stickerSetId:" + stickerSetId);
			stickerSetListAdapter.addData(stickerSets);
			stickerSetListAdapter.setSelectedItem(currentSelected);
			onStickerSetSelected(stickerSetId);
			stickerSetListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same refresh as a pull, but resetData and hideInput run on the UI thread, since this can be
	 * called from elsewhere.
	 */
	public void onGiftSend() {
		if (chatAdapterWrapper != null) {
			chatAdapterWrapper.setShowLoadingMessage(false);
			chatAdapterWrapper.fromPull.set(true);

			/*
			 * Помечаем что идет ручное обновление
			 */
			chatAdapterWrapper.manualUpdate.set(true);

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// обновляем список сообщений
						resetData();

						// скрываем клавиатуру
						hideInput();
					}
				});
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a user that already has a database id is saved; onCreateView loads it back by that
		// id.
		if (otherUser != null && otherUser.getId() != null)
			savedInstanceState.putLong("other_user_id", otherUser.getId());
	}

	/**
	 * Shows a white action bar with a back arrow, hides the custom toolbar and bottom menu, and
	 * rebuilds the options menu. The frame's top padding is the action bar height plus, from
	 * KitKat on, the status bar height; for example, 168 plus 72 gives 240 px.
	 */
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().show();
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		UserHomeActivity.getInstance().frame.setPadding(0,
			LPApplication.getInstance().getActionBarHeight() +
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
					LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
		LPApplication.getInstance().switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null)
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Tracks the first visible row for loading older pages and consumes unread rows as they scroll
	 * into view.
	 */
	private class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 10; // 10 items
		private int lastFirstVisibleItem;


		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

			lastFirstVisibleItem = firstVisibleItem;
			// Rows between the first unread position and the last visible row count as read. For
			// example, with the position at 97, 3 unread and 100 rows, reaching row 100 clears all
			// 3, takes them off the global count and marks the chat as read.
			if(unreadedMessageCounter > 0) {
				int visible = firstVisibleItem + visibleItemCount;
				Log.v("TEST", "BEFORE lastVisible:" + visible + " unreadMessagePosition:" + unreadMessagePosition + " unreadedMessageCounter:" + unreadedMessageCounter + " totalItemCount:" + totalItemCount + " unreadedMessagesDelta:" + unreadedMessagesDelta + " currentChatAdapter.getCount():" + currentChatAdapter.getCount());

				if (visible > unreadMessagePosition || visible >= totalItemCount) {
					
					// сколько непрочитанных сообщений пролистано
					int delta = visible - unreadMessagePosition;
					
					// go to the last element
					if (visible >= totalItemCount) {
						// Reaching the end consumes the whole counter at once and queues it for
						// the global count.
						delta = unreadedMessageCounter;
						unreadedMessagesDelta = delta;
					}
					
					unreadMessagePosition = visible;
					unreadedMessageCounter -= delta;
					
					// уменьшаем счетчик
					if (unreadedMessagesDelta > 0) {
						// The global count only drops while a delta is pending, which is set when
						// the end is reached.
						UserHomeActivity.getInstance();
						UserHomeActivity.newmess -= delta;
						unreadedMessagesDelta -= delta;
					}
					
					updateUnreadedMessagesBadge();
					if (unreadedMessageCounter <= 0) {
						// mark "chat as read" after scroll to the end
						getCurrentChatManager().markAllMessagesAsReaded(null);
					}
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			boolean loadMore =
				scrollState == SCROLL_STATE_IDLE;

			// Older messages are loaded only when scrolling stops with the first row at the top,
			// and only if the manager reports more.
			loadMore &= lastFirstVisibleItem == 0;

			if (loadMore) {
				// долистали до верха - подгружаем более старые сообщения
				if(messagesManager.isNext()) {
					Log.d("TEST", "... about to load new messages from chat");
					chatAdapterWrapper.restartAppending();
				}
			}

		}

	}


}
