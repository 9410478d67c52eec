/*
 * Turns incoming push data messages into system notifications, and passes refreshed push tokens on
 * to the account service. onMessageReceived reads the type, avatar and user id from the data map
 * and drops some pushes. It then builds a Runnable that assembles and posts the notification. That
 * Runnable runs either from a Glide callback once a remote avatar is fetched, or after a local
 * avatar is drawn, or at once. The one-element array pushAvatar carries the bitmap from whichever
 * path made it into the Runnable. Tapping opens AfterPushLauncher, and swiping away fires
 * onNotifyDeleteReceiver.
 */
package ru.zendavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class GCMIntentService extends FirebaseMessagingService {

	/**
	 * Action set on the delete intent; onNotifyDeleteReceiver acts only on broadcasts carrying it.
	 */
	public static final String ON_NOTIFY_DELETE_INTENT = "onNotifyDeleteReceiver";
	public static final String PARAM_NOTIFICATION = "isStartedFromNotification";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_SENDER = "sender";
	public static final String PARAM_PID = "pid";
	public static final String PARAM_TIMESTAMP = "messagetimestamp";
	public static final String PARAM_DEEPLINK = "deeplink";
	public static final String PARAM_MESSAGE_ID = "message_id";
	public static final String PARAM_GEOCHAT_USER_ID = "user_id";
	public static final String PARAM_AVATAR = "avatar";
	public static final String PARAM_NOTIFY_CANCEL = "notifyIscanceled";
	public static final String TAG = "TEST";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_SOUND = "sound";
	public static final String PARAM_AUTO_ANSWER = "autoAnswer";

	private Bitmap avatarBitmap = null;
	private boolean showInBigStyle = false;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String from = message.getFrom();
		final Map extras = message.getData();
		String mid = message.getMessageId();

		avatarBitmap = null;
		String avatar = null;
		String userId = null;
		// Stays 0 when the data has no type, and 0 is filtered out below.
		int notifyType = 0;

		Log.v("TEST", "got push!!");

		if (extras != null) {
			Log.i("TEST", "GCMIntentService intent extras " + extras);
			if (extras.get(PARAM_TYPE) != null) {
				String dataMessageType = (String) extras.get(PARAM_TYPE);
				// A non-numeric type makes parseInt throw out of this method, so no notification
				// is posted.
				notifyType = Integer.parseInt(dataMessageType);
			}
			avatar = (String) extras.get(GCMIntentService.PARAM_AVATAR);
			userId = (String) extras.get(GCMIntentService.PARAM_GEOCHAT_USER_ID);
		}

		// фильтруем пуши по типу
		if (notifyType == 30) return;

		if (notifyType == 0) return;

		// не показываем нотификации, если в аппликации открыт чат
		if (LPApplication.getInstance() != null && LPApplication.getInstance().getResumed() && (notifyType == 1 || notifyType == 5)) {
			if (LPApplication.getInstance().isInChat()) {
				Log.e(TAG, "application is in chat, do not notify about new message");
				return;
			}
		}

		final String messageId = mid;
		final String avatarURL = avatar;
		// Captured locals must be effectively final, so this array is the slot through which the
		// Glide callback or the drawing code hands its bitmap to the Runnable.
		final Bitmap[] pushAvatar = new Bitmap[1];

		Runnable showNotification = new Runnable() {
			@Override
			public void run() {
				Boolean sound = false;
				String message = null;
				String from = null;
				int type = 0;
				String pid = null;
				String deeplink = null;
				String title = null;

				if (extras != null) {
					from = (String) extras.get(PARAM_SENDER);
					title = (String) extras.get(PARAM_TITLE);
					message = (String) extras.get(PARAM_MESSAGE);
					sound = "1".equals((String) extras.get(PARAM_SOUND));
					if (extras.get(PARAM_TYPE) != null) {
						type = Integer.parseInt((String) extras.get(PARAM_TYPE));
					}
					pid = (String) extras.get(PARAM_PID);
					deeplink = (String) extras.get(PARAM_DEEPLINK);
				}
				// A missing or blank text becomes "n/a", so setContentText and the length check
				// below always get a non-null string.
				if (message == null || message.trim().length() == 0) {
					message = "n/a";
				}
				// Types 1, 4 and 5 share "group_type_messages", types 2 and 3 share
				// "group_type_likes", and the rest go to "group_type_common"; the tag is per type,
				// e.g. type 2 gives "stack_type_2".
				String group = "common";
				if (type == 1 || type == 4 || type == 5) {
					group = "messages";
				}
				if (type == 2 || type == 3) {
					group = "likes";
				}
				String stack = "stack_type_" + type;

				NotificationManager notificationManager = (NotificationManager) GCMIntentService.this.getSystemService(Context.NOTIFICATION_SERVICE);

				// From API 26 a channel must exist before posting; creating it again with the same
				// id on each push is allowed by the platform.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel(LPApplication.notificationChannelId, GCMIntentService.this.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

					// Register the channel with the system
					NotificationManager notificationMgr = GCMIntentService.this.getSystemService(NotificationManager.class);

					notificationMgr.createNotificationChannel(channel);
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(GCMIntentService.this, LPApplication.notificationChannelId)
						.setAutoCancel(true)
						.setGroup("group_type_" + group)
						.setContentTitle(TextUtils.isEmpty(title)? getString(R.string.app_name) : title)
						.setContentText(message);

				// Texts over 40 characters get BigTextStyle so the full text shows when expanded.
				if (message.length() > 40) {
					builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
				}

				// From Lollipop the white silhouette icon is used and tinted with the action bar
				// colour.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setSmallIcon(R.drawable.icon_notification_white);
					builder.setColor(getResources().getColor(R.color.action_bar_color));
				} else {
					builder.setSmallIcon(R.mipmap.ic_launcher);
				}
				Log.v(TAG, "avatarBitmap:" + pushAvatar[0]);
				// The remote config flag is checked again here, so a locally drawn type-5 avatar
				// also needs it on.
				if (pushAvatar[0] != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {
					builder.setLargeIcon(pushAvatar[0]);
				}
				// With the sound flag "1", the ringer mode picks the defaults: vibrate gives
				// vibration and lights, normal gives all defaults, and silent or unknown gives
				// lights only.
				if (sound) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					switch (audioManager.getRingerMode()) {
						case AudioManager.RINGER_MODE_VIBRATE:
							builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							builder.setDefaults(Notification.DEFAULT_ALL);
							break;
						default:
							builder.setDefaults(Notification.DEFAULT_LIGHTS);
					}
				} else {
					builder.setDefaults(Notification.DEFAULT_LIGHTS);
				}
				// Timestamp and type are always attached; sender, message, pid, deeplink and
				// message id only when present.
				Intent targetIntent = new Intent(GCMIntentService.this, AfterPushLauncher.class)
						.putExtra(PARAM_NOTIFICATION, true)
						.putExtra(PARAM_TIMESTAMP, System.currentTimeMillis())
						.putExtra(PARAM_TYPE, type)
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

				if (from != null) {
					targetIntent.putExtra(PARAM_SENDER, from);
					Log.i(TAG, "sender " + from);
				}
				if (message != null) {
					targetIntent.putExtra(PARAM_MESSAGE, message);
					Log.i(TAG, "msg " + message);
				}
				if (pid != null) {
					targetIntent.putExtra(PARAM_PID, pid);
					Log.i(TAG, "pid " + pid);
				}
				if (deeplink != null) {
					targetIntent.putExtra(PARAM_DEEPLINK, deeplink);
					Log.i(TAG, "deeplink " + deeplink);
				}

				if (messageId != null) {
					targetIntent.putExtra(PARAM_MESSAGE_ID, messageId);
					Log.i(TAG, "messageId " + messageId);
				}

				// A random request code keeps each notification's PendingIntent distinct, so an
				// earlier one is not reused with its old extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(GCMIntentService.this, new Random().nextInt(), targetIntent, 0);
				builder.setContentIntent(pendingIntent);

				Intent deleteIntent = new Intent(GCMIntentService.this, onNotifyDeleteReceiver.class).putExtra(PARAM_NOTIFY_CANCEL, true)
						.putExtra(PARAM_TYPE, type)
						.setAction(ON_NOTIFY_DELETE_INTENT);

				// The delete intent carries the type so the receiver knows which stack was
				// dismissed.
				PendingIntent onDeletePendingIntent = PendingIntent.getBroadcast(GCMIntentService.this, new Random().nextInt(), deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setDeleteIntent(onDeletePendingIntent);

				Notification notification = builder.build();

				if (sound) {
					// Routes the notification sound to the media stream.
					notification.audioStreamType = AudioManager.STREAM_MUSIC;
				}

				// With a sender the id is the type, so e.g. two type-1 pushes from senders both
				// post as ("stack_type_1", 1) and the second replaces the first; without a sender
				// a random id keeps each one separate.
				notificationManager.notify(stack, from == null ? new Random().nextInt() : type, notification);
			}
		};
		if (avatarURL != null && FireBaseRemoteConfigHelper.isShowPhotoInPushEnabled()) {

			// The Glide request is posted to the main looper, and the notification is shown from
			// its callbacks instead of right away.
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The load is limited to 4000 ms, so a slow server ends in onLoadFailed and a
					// notification without an avatar.
					Glide.with(getBaseContext())
							.asBitmap()
							.load(avatarURL)
							.timeout(4000)
							.listener(new RequestListener<Bitmap>() {
								@Override
								public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
									// Returning true marks the failure as handled, so the target
									// is not also told of it.
									showNotification.run();
									return true;
								}

								@Override
								public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
									// Returning false lets Glide deliver the bitmap to the
									// SimpleTarget below.
									return false;
								}
							})
							.into(new SimpleTarget<Bitmap>() {
								@Override
								public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
									// The avatar is cut to a circle at the system large-icon size
									// before it is shown.
									int width = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
									int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
									Bitmap bitmap = ImageLoaderHelper.getInstance().makeCircleBitmap(resource, 0, null, width, height, null, Glide.get(LPApplication.getInstance()).getBitmapPool());
									pushAvatar[0] = bitmap;
									showNotification.run();
								}
							});

						}
					});
		} else {
			// Without a remote avatar, type-5 pushes with a numeric user id get a drawn avatar: a
			// coloured circle with an icon on top.
			if (userId != null && notifyType == 5) {
				try {
					// A non-numeric user id throws here; the catch swallows it and the
					// notification goes out without a large icon.
					int gender = Integer.parseInt(userId);
					GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.round_background).mutate();
					drawable.setColor(GeoChatMessage.getIconColor((long) gender));
					int padding = getResources().getDimensionPixelSize(R.dimen.very_tiny_margin);
					int size = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
					Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
					drawable.draw(c);

					String pathName = "drawable";
					String imageResourceName = "geo_chat_" + GeoChatMessage.getIconResourceId((long) gender);
					String PACKAGE_NAME = getResources().getString(R.string.package_name_for_resources);
					// getIdentifier returns 0 when no such drawable exists, and getDrawable(0)
					// then throws, which is caught below.
					int pathId = getResources().getIdentifier(imageResourceName, pathName, PACKAGE_NAME);

					Drawable drawable2 = getResources().getDrawable(pathId);
					// The icon is inset by the padding; e.g. a 64 px canvas with 4 px padding
					// gives bounds 4, 4, 56, 56.
					drawable2.setBounds(padding, padding, size - 2 * padding, size - 2 * padding);
					drawable2.draw(c);
					pushAvatar[0] = b;
				} catch (Exception e) {

				} finally {
					// The finally block shows the notification whether or not drawing succeeded;
					// on failure pushAvatar stays null.
					showNotification.run();
				}
			} else {
				showNotification.run();
			}
		}

	}

	@Override
	public void onNewToken(final String refreshedToken) {
		Log.d(TAG, "Refreshed token: " + refreshedToken);

		new LPAsyncTask<Void, Void, Void>(null) {
			@Override
			protected Void doInBackground(Void... params) {
				// The token goes to the server only once the application status is 2 or more; the
				// home activity field is set whenever that activity exists.
				if (LPApplication.getInstance().getApplicationStatus() >= 2) {
					LPApplication.getInstance().getAccountService().sendServerNotify("fb_token", refreshedToken);
				}

				if (UserHomeActivity.getInstance() != null) {
					UserHomeActivity.getInstance().pushRegistrationToken = refreshedToken;
				}
				return null;
			}
		}.executeInThreadPool();
	}

	/**
	 * Records dismissals of notifications posted above, using the type stored in the delete
	 * intent.
	 */
	public static class onNotifyDeleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ON_NOTIFY_DELETE_INTENT)) {
				Log.v("TEST", "onNotifyDeleteReceiver");
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					Log.i(TAG, "onNotifyDeleteReceiver intent extras " + extras + " size:" + extras.size());
					int type = extras.getInt(PARAM_TYPE, 0);
					// For types 1 to 5 the stored stack count for that type is set to 1; other
					// types, or a missing type read as 0, are ignored.
					if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5) {
						Settings.setPushStackDataCount(type, 1);
					}
				}
			}
		}
	}

}
