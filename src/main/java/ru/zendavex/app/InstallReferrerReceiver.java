/*
 * Reads the install referrer extra by putting the server API URL and "?" in front of it, so its
 * query parameters can be read with Uri. The full string and two affiliate parameters go into
 * static AccountService fields, and the affiliate id is also saved through Settings. When a
 * deeplink parameter is present, AfterPushLauncher is started as if from a notification.
 */
package ru.zendavex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URLDecoder;

import ru.zendavex.backend.AccountService;
import ru.zendavex.utill.Settings;

public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final String TAG = "TEST";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");

			if (referrer == null || referrer.isEmpty()) { return; }

			// E.g. "af_sub3%3D7" decodes to "af_sub3=7", so the query parameter af_sub3 reads "7".
			referrer = LPApplication.BASE_SERVER_API_URL + "?" + URLDecoder.decode(referrer);

			Log.v(TAG, "referrer:" + referrer);

			Uri referrerUri = Uri.parse(referrer);

			AccountService.REFERRER = referrer;
			AccountService.AFFILIATE_ID = referrerUri.getQueryParameter("af_sub3");
			AccountService.AFFILIATE_TRACK = referrerUri.getQueryParameter("af_sub2");

			Log.v(TAG, "referrer: AFFILIATE_ID:" + AccountService.AFFILIATE_ID);
			Log.v(TAG, "referrer: AFFILIATE_TRACK:" + AccountService.AFFILIATE_TRACK);

			Settings.setAffiliateId(AccountService.AFFILIATE_ID);

			String deeplink = referrerUri.getQueryParameter("af_sub5");
			Log.v(TAG, "install deeplink:" + deeplink);
			if (deeplink != null) {
				// NEW_TASK is required because the activity is started from the application
				// context.
				Intent targetIntent = new Intent(LPApplication.getInstance(), AfterPushLauncher.class)
						.putExtra(GCMIntentService.PARAM_NOTIFICATION, true)
						.putExtra(GCMIntentService.PARAM_DEEPLINK, deeplink)
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);


				LPApplication.getInstance().startActivity(targetIntent);
			}

		} catch (Exception e) {
			// Any failure is only printed, so the broadcast always completes normally.
			e.printStackTrace();
		}

	}
}
