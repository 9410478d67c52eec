/*
 * Shows an incoming video call as a foreground notification with accept and decline buttons and
 * hides it after a delay. onStartCommand first goes to the foreground with a bare notification. It
 * then either stops when it gets no extras, or builds the full call notification from sender, name
 * and deeplink and reposts it under the same id with a hide timer. Tapping the notification or
 * pressing accept opens AfterPushLauncher with type 21, and accept also sets autoAnswer. Decline
 * broadcasts to VideocallActionReceiver, which sends a close request for the caller, cancels the
 * call fragment and hides the notification; hideNotification also stops this service.
 */
package ru.zendavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Random;

import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.VideoCallFragment;
import ru.zendavex.utill.LPAsyncTask;

public class CallNotificationService extends Service {
	
	public static final String VIDEOCALL_ACCEPT_INTENT = "VIDEOCALL_ACCEPT_INTENT";
	public static final String VIDEOCALL_REJECT_INTENT = "VIDEOCALL_REJECT_INTENT";
	
	/**
	 * Static nested class, so the receiver can be instantiated on its own from an explicit
	 * broadcast intent without any service instance.
	 */
	public static class VideocallActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(VIDEOCALL_REJECT_INTENT)) {
				LPApplication.sendFireBaseEvent("push_videocall_decline", null);

				// Holds the caller's sender value, which onStartCommand copies into the login
				// extra.
				final String answererUser = intent.getStringExtra("login");
				new LPAsyncTask<Object, Void, LPResponse>(null){

					@Override
					protected LPResponse doInBackground(Object... arg0) {
						// The network request runs off the main thread and sends "close" with the
						// caller login and the current user's uid as a string.
						User user = LPApplication.getInstance().getAccountService().getUser();
						LPResponse cancelResult = LPApplication.getInstance().getAccountService().sendVideoCall("close", answererUser,user.uid + "");

						return cancelResult;
					}
					
					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						
						// Runs on the main thread after the request, whatever its result;
						// exceptions are only printed so a failed cleanup does not crash the
						// receiver.
						try {
							if (UserHomeActivity.getInstance() != null) {
								VideoCallFragment videoCallFragment = UserHomeActivity.getInstance().getVideoCallFragment();
								if (videoCallFragment != null) {
									videoCallFragment.cancel(answererUser, false);
								}

							}					
							hideNotification(context, 21);
						}catch (Exception e){
							e.printStackTrace();
						}

						
					}
				}.executeInThreadPool();

			}
			else if(intent.getAction().equals(VIDEOCALL_ACCEPT_INTENT)) {
				// Accept here only hides the notification and logs the event; no request is sent.
				hideNotification(context, 21);
				LPApplication.sendFireBaseEvent("push_videocall_accept", null);
			}
			
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Created when the service is constructed on the main thread, so the hide runnable runs there.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			hideNotification(CallNotificationService.this, 21);
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Going to the foreground at once means the service is already foreground before either
		// the early exit or the full notification below.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setGroup("group_type_" + "videocall").setContentTitle(getString(R.string.app_name)).setChannelId("lp-1");
		Notification notification = mBuilder.build();
		startForeground(378, notification);

		// A sticky restart delivers a null intent; with no extras there is no call to show, so the
		// pending hide is dropped, the notification removed and the service stopped.
		if(intent == null || intent.getExtras() == null) {
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}

			// STOP_FOREGROUND_REMOVE exists only from API 24; the boolean form on older releases
			// also removes the notification.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				stopForeground(Service.STOP_FOREGROUND_REMOVE);
			}else{
				stopForeground(true);
			}

			stopSelf();
			return Service.START_STICKY;
		}

		final String answererUser = intent.getExtras().getString("sender");
		String title = intent.getExtras().getString("title", "");
		String userName = intent.getExtras().getString("name", "");
		// Missing keys give "" rather than null, but sender has no default and may be null.
		String deeplink = intent.getExtras().getString("deeplink", "");

		NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Channels are required from API 26; creating "lp-1" again on each call keeps the existing
		// channel that both builders use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("lp-1", "ZendaVex", NotificationManager.IMPORTANCE_HIGH);
			mChannel.setShowBadge(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}

		String localNickname = LPApplication.getLtrSymbol() + userName;

		mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setGroup("group_type_" + "videocall").setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.str_videocall_notification_title, localNickname)).setChannelId("lp-1");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.icon_notification_white);
			mBuilder.setColor(getResources().getColor(R.color.action_bar_color));
		} else {
			mBuilder.setSmallIcon(R.drawable.ic_launcher);
		}


		Intent iAccept = new Intent(this, VideocallActionReceiver.class).setAction(VIDEOCALL_ACCEPT_INTENT).putExtra("login", answererUser);
		Intent iReject = new Intent(this, VideocallActionReceiver.class).setAction(VIDEOCALL_REJECT_INTENT);
		iReject.putExtra("login", answererUser);
		
		// NO_HISTORY keeps the launcher out of the back stack once it finishes.
		Intent i = new Intent(this, AfterPushLauncher.class).putExtra("isStartedFromNotification", true).putExtra("messagetimestamp", System.currentTimeMillis()).putExtra("deeplink", deeplink).putExtra("type", 21).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		// Random request codes keep the open and accept intents as separate PendingIntents; piOpen
		// is built before autoAnswer is added, so only the accept button carries it.
		PendingIntent piOpen = PendingIntent.getActivity(this, new Random().nextInt(), i, 0);
		// The same intent with auto-answer is used for the accept action
		i.putExtra("autoAnswer", true);
		PendingIntent piAccept = PendingIntent.getActivity(this, new Random().nextInt(), i, 0);
		PendingIntent piReject = PendingIntent.getBroadcast(this, new Random().nextInt(), iReject, PendingIntent.FLAG_CANCEL_CURRENT);

		// The full-screen intent, maximum priority and call category let the call show as an
		// interruptive alert.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setPriority(Notification.PRIORITY_MAX).setCategory(Notification.CATEGORY_CALL).setAutoCancel(true).setContentIntent(piOpen).setFullScreenIntent(piOpen, true);
		mBuilder.addAction(R.drawable.start_call_btn, getString(R.string.str_videocall_accept), piAccept);
		mBuilder.addAction(R.drawable.end_call_btn, getString(R.string.str_videocall_decline), piReject);

		// Reposting under 378 replaces the bare notification posted at the start.
		notification = mBuilder.build();
		startForeground(378, notification);

		sendBroadcast(new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS ));

		// Clearing the earlier timer restarts the countdown for a new call, so the previous call's
		// timer cannot hide it early.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}

		// Hide the call notification after 30 seconds
		handler.postDelayed(runnable, 30000);
		
		// After a kill the system recreates the service with a null intent, which the early branch
		// handles.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the pending hide keeps the runnable from firing after the service is gone.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}
	
	/**
	 * Returns quietly on a null context; otherwise it cancels both the tagged and the untagged
	 * notification with id 378, then stops the service, whose onDestroy clears the timer.
	 */
	public static void hideNotification(Context context, int pushtype_videocall) {
		if(context == null) return;

		NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String tag = "stack_type_" + pushtype_videocall;
		ns.cancel(tag, 378);
		ns.cancel(378);
		context.stopService(new Intent(context, CallNotificationService.class));
	}
}
