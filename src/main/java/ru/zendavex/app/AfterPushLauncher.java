/*
 * Handles a launch from a notification or a VIEW link by reading the link and the push extras,
 * adding a push-open event to a JSON queue kept in shared preferences, and passing the parameters
 * on. The queue update runs on a background task under statWriteLock, while routing continues at
 * once on the calling thread. If the application is initialized, reports a status of at least 2
 * and the home activity instance exists, the values are written straight onto that instance.
 * Otherwise they go as extras to SplashActivity. Every path finishes this activity, and a canceled
 * notification ends it before anything is recorded.
 */
package ru.zendavex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPAsyncTask;

/**
 * Entry point for push notifications and deep links; records push statistics
 * and forwards the push parameters to the home screen or the splash screen.
 */
public class AfterPushLauncher extends Activity {

	private static final String TAG = "AfterPushLauncher";
	/**
	 * Shared lock so each writer of the statistics queue does its read, append and commit as one
	 * step; without it two tasks could read the same old array and one event would be lost.
	 */
	public static Object statWriteLock = new Object();
	private SharedPreferences push_stat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		Uri uri = intent.getData();
		String deeplink = null;

		// Проверяем запущено ли приложение из ссылки
		if (Intent.ACTION_VIEW.equals(action)
				|| ("android.intent.action.VIEW").equals(action)
				|| Intent.CATEGORY_BROWSABLE.equals(action)) {
			if (uri != null) {
				Log.v("TEST", "AfterPushLauncher is runned:action:" + action + " deeplink:" + uri);
				deeplink = uri.toString();
			}
		}

		Bundle extras = intent.getExtras();
		String sender = null;
		String message = "";
		// Defaults to 0 when the extra is absent; it becomes the recorded event value and is
		// forwarded to either screen.
		int type = 0;
		String pid = null;
		boolean isCanceled = false;
		boolean autoAnswer = false; //Флаг для включения принудительного принятия вызова из notifyble пуша

		if (extras != null) {
			Log.i(TAG, "AfterPushLauncher intent extras " + extras);
			
			sender = extras.getString("sender");
			message = extras.getString("message");
			type = extras.getInt("type", 0);
			pid = extras.getString("pid");
			// The extra is read only when the intent data gave no link, so a VIEW URI wins over
			// the extra.
			if(deeplink == null) deeplink = extras.getString("deeplink");
			isCanceled = extras.getBoolean("notifyIscanceled");
			autoAnswer = extras.getBoolean("autoAnswer", false);

		}

		// A notification flagged with notifyIscanceled closes the activity without recording
		// statistics or opening any screen.
		if (isCanceled) {
			finish();
			return;
		}

		if (push_stat == null) {
			push_stat = getSharedPreferences("push_statistics_queue", 0);
		}

		Log.i("TEST", "about to add push statistics " + this);

		// Добавляем событие открытия пуша в очередь статистики
		final int _type = type;
		final String _pid = pid;
		final String _deepLink = deeplink;
		LPAsyncTask<Object, Void, Void> task = new LPAsyncTask<Object, Void, Void>(null) {
			protected Void doInBackground(Object... params) {
				synchronized (statWriteLock) {
					// The queue is one JSON array string; an empty value starts a new array, and
					// stored text that fails to parse is dropped, so the commit leaves an array
					// holding only this event.
					String stat = push_stat.getString("push_statistics_queue", "");
					JSONArray array = new JSONArray();

					if(stat.length() > 0) {
						try {
							array = new JSONArray(stat);
							Log.v("TEST", "STAT IN:" + stat.toString() + " " + this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}


					JSONObject json;
					try {
						// Example: a link open stores {"event":"push","deeplink":"..."}, while a
						// type 5 push with pid "p" stores {"event":"push","value":"5","ext":"p"};
						// a link replaces the type and pid fields.
						json = new JSONObject();
						json.put("event", "push");
						if(_deepLink != null) {
							json.put("deeplink", _deepLink);
						} else {
							json.put("value", String.valueOf(_type));
							if(_pid != null) json.put("ext", _pid);
						}
					
						array.put(json);
					} catch (Exception e) {
						e.printStackTrace();
					}

					
					// commit writes synchronously while the lock is still held, so the next holder
					// reads this event.
					push_stat.edit().putString("push_statistics_queue", array.toString()).commit();
					Log.v("TEST", "STAT OUT:" + array.toString() + " " + this);

					return null;
				}

			}
		};
		task.executeInThreadPool();


		// On this path only type, sender, autoAnswer and deeplink reach the home activity; message
		// and pid are not passed.
		if (LPApplication.getInstance() != null && LPApplication.isInitialized() && UserHomeActivity.getInstance() != null && LPApplication.getInstance().getApplicationStatus() >= 2) {
			// Приложение уже запущено: передаём параметры пуша в домашнюю активити
			UserHomeActivity.getInstance().isStartedFromNotification = true;
			UserHomeActivity.getInstance().pushType = type;
			UserHomeActivity.getInstance().pushLogin = sender;
			UserHomeActivity.getInstance().autoAnswer = autoAnswer;
			UserHomeActivity.getInstance().deeplink = deeplink;
			
			finish();
			return;
		}
		
		// SINGLE_TOP lets a splash instance already on top receive the intent instead of a new
		// copy being created.
		Intent in = new Intent(this, SplashActivity.class);

		in.putExtra("isStartedFromNotification", true)
		.putExtra("messagetimestamp", System.currentTimeMillis())
		.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (sender != null) {
			in.putExtra("sender", sender);
			Log.i(TAG, "sender " + sender);
		}

		// message starts as "" but getString returns null when extras exist without the key, hence
		// the check.
		if (message != null) {
			in.putExtra("message", message);
			Log.i(TAG, "msg " + message);
		}
		
		in.putExtra("autoAnswer", autoAnswer);

		if (deeplink != null) {
			in.putExtra("deeplink", deeplink);
			Log.i(TAG, "deeplink " + deeplink);
		}

		in.putExtra("type", type);

		startActivity(in);
		finish();
	}

}
