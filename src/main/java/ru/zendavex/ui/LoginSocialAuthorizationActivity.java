/*
 * Signs the user in to the app's server through one of five social networks and returns the
 * outcome to the calling activity. By default, the launching intent carries a token that was
 * already obtained from the network. requestSocialAuthServer posts that token to the server,
 * stores the reply's session as an ext_session cookie, and builds the result with
 * getIntentWithParamsForRegister. When the intent sets EXP_USE_OLD_WEB_AUTH, or the server answers
 * errno 12, a WebView flow is used instead: the server supplies a network login URL, and a later
 * redirect's fragment carries an error code and a session. Both paths call setResult and finish
 * from a background thread.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chance.dating.R;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;

public class LoginSocialAuthorizationActivity extends BaseActivity {

	public static final String[] VK_PERMISSIONS = { "notify", "friends", "wall", "email" };
	
	public static final String PARAM_SOCIAL = "social";

	public static final String EXP_USE_OLD_WEB_AUTH = "usewebauth";
	public static final String EXP_SOCIAL = "social";
	public static final String EXP_TOKEN = "token";
	public static final String EXP_USER_ID = "user_id";
	public static final String EXP_EXPIRES_IN = "expires_in";
	public static final String EXP_USER_EMAIL = "email";

	/**
	 * Network ids double as indexes into SOCIAL_LIST, OSYS_SERVER_IDS, RES_SOCIAL_ICONS and
	 * socName, so the order of those arrays must match these values.
	 */
	public static final int VK_SOCIAL = 0;
	public static final int MAILRU_SOCIAL = 1;
	public static final int FACEBOOK_SOCIAL = 2;
	public static final int ODNOCLASSNIKI_SOCIAL = 3;
	public static final int GOOGLE_SOCIAL = 4;

	/**
	 * Result codes passed to setResult. The web flow reports LOGIN_SOCIAL_USER_EXISTS and the
	 * token flow reports LOGIN_SOCIAL_NEW_USER, each with the intent from
	 * getIntentWithParamsForRegister.
	 */
	public static final int LOGIN_SOCIAL_USER_EXISTS = 1009;
	public static final int LOGIN_SOCIAL_NEW_USER = 1010;

	public static final String[] SOCIAL_LIST = { "VK", "Mail.ru", "FB", "OK", "GOOGLE" };
	/**
	 * Sent as the osys parameter and indexed by network id; for example, GOOGLE_SOCIAL (4) sends
	 * the fifth entry.
	 */
	public static final String[] OSYS_SERVER_IDS = { "3", "5", "4", "6", "16" };
	public static final int[] RES_SOCIAL_ICONS = { R.drawable.social_vk_icon, R.drawable.social_mr_icon,
			R.drawable.social_fb_icon, R.drawable.social_ok_icon, R.drawable.social_gl_icon };

	private static final String REQUEST_SOCIAL_ID = "osys";
	private static final String REQUEST_PARAM_TOKEN = "access_token";
	private static final String REQUEST_PARAM_USER_ID = "user_id";
	private static final String REQUEST_PARAM_EXPIRES = "expires_in";
	private static final String REQUEST_PARAM_EMAIL = "email";
	private static final String TAG = "LoginSocialAuthorizationActivity";
	private static final String SERVER_REQUEST_URL = "a-oauth_token/";

	private static final String[] socName = { "ВКонтакте", "Mail.ru", "Facebook", "Одноклассники", "Google" };

	/**
	 * Server path queried in the web flow; its detail object holds a login URL for each network.
	 */
	private String url = "a-myprofile";
	private WebView mWebView;
	private int socialNetworkId;
	/**
	 * Hands the login URL from onPostExecute to the Runnable that loads it.
	 */
	private String tmpResult;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LPApplication.sendGoogleAnalyticsScreenView("login_social");

		mContext = this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without a network id there is nothing to authorize, so the activity closes with no
		// result set.
		if (bundle == null || !bundle.containsKey(PARAM_SOCIAL)) {
			finish();
			return;
		}
		socialNetworkId = bundle.getInt(PARAM_SOCIAL);
		final int social = socialNetworkId;
		boolean useOldWebAuth = bundle.getBoolean(EXP_USE_OLD_WEB_AUTH, false);

		// Set first so that every finish which does not set its own result reports a cancel to the
		// caller.
		setResult(RESULT_CANCELED);

		Log.v("TEST", "useOldWebAuth:" + useOldWebAuth);
		
		// In the token flow, no request is started for Mail.ru or any id outside the four cases
		// below.
		if (!useOldWebAuth) {
			switch (social) {
				case VK_SOCIAL:
					requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
							bundle.getString(EXP_EXPIRES_IN), bundle.getString(EXP_USER_EMAIL));
					break;
				case FACEBOOK_SOCIAL:
					requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
							bundle.getString(EXP_EXPIRES_IN), null);
					break;
				case ODNOCLASSNIKI_SOCIAL:
					requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), bundle.getString(EXP_USER_ID),
							bundle.getString(EXP_EXPIRES_IN), null);
					break;
				case GOOGLE_SOCIAL:
					// Google sends the token alone; the null user id and expiry are left out of
					// the request by the checks in requestSocialAuthServer.
					requestSocialAuthServer(social, bundle.getString(EXP_TOKEN), null, null, null);
					break;
			}

			return;
		}

		setContentView(R.layout.activity_login_social_auth);
		CookieSyncManager.createInstance(this);
		// Clearing both the WebView's cookies and the app's cookie store makes the network login
		// start without any earlier session.
		CookieManager.getInstance().removeAllCookie();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

		mWebView = (WebView) findViewById(R.id.login_social_auth_webview);
		mWebView.loadData("loading please wait", "html/text", "utf-8");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {

				// A VK denial calls finish, but the URL is still loaded below.
				if (url.contains("user_denied") && social == VK_SOCIAL) {
					finish();
				}

				// the fragment carries the session, so it is left out of the log
				Log.v("TEST", "Social URL:" + url.split("#", 2)[0]);
				int position = url.indexOf("#");
				if (position > 0) {
					String params = url.substring(position);
					int pos2 = params.indexOf("errno");
					int pos3 = params.indexOf("sess");

					// Both markers must be present, and sess must come after the first character,
					// before anything is parsed. For example, a fragment of #errno=0&sess=abc
					// gives pos2 = 1 and pos3 = 9, so errNo is the text from index 7 to 8, "0",
					// and session is "abc" from index 14.
					if (!(pos2 < 0 || pos3 <= 0)) {
						// Old cookies are dropped so the stored ext_session is the only session
						// kept.
						LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
						String errNo = params.substring(pos2 + 1 + "errno".length(), pos3 - 1);
						String session = params.substring(pos3 + "sess".length() + 1);
						try {
							URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
							HttpCookie cookie = new HttpCookie("ext_session", session);
							cookie.setVersion(0);
							cookie.setDomain(".datingsite.example");
							cookie.setPath("/");
							LPCookieManager.getInstance().getCookieStore().add(uri, cookie);
							LPCookieManager.getInstance().saveCookieToPersistStorage(true);

						} catch (Exception e) {
							// A cookie that cannot be stored is reported as errno -1, which
							// finishes with the cancel result.
							errNo = String.valueOf(-1);
						}
						Log.v("TEST", "Social URL: errnoCode " + errNo);
						final String errNoCode = errNo;
						// The result intent is built off the UI thread because
						// getIntentWithParamsForRegister calls getUserInfo. Only errno 0 or 2 sets
						// a result; any other code leaves the cancel result.
						new Thread() {
							@Override
							public void run() {
								int errno = Integer.parseInt(errNoCode);
								if (errno == 0 || errno == 2) {
									Intent intent = getIntentWithParamsForRegister();
									setResult(LOGIN_SOCIAL_USER_EXISTS, intent);
								}
								finish();
							}
						}.start();
					}
				}

				view.loadUrl(url);
				Log.v(TAG, url.split("#", 2)[0]);
				return true;
			}
		});

		// Asks the server for the per-network login URL, then loads it into the WebView so the
		// redirect handler above can catch the outcome.
		new LPAsyncTask<Integer, Void, String>(this, "connect to " + socName[social]) {
			@Override
			protected String doInBackground(Integer... params) {
				String result = null;
				try {

					LPResponse lpResponse = LPApplication.getInstance().getAccountService()
							.httpRequestWrapper(url, null, false);
					JSONObject jsObj = null;
					// If reading detail fails, cookies are cleared and the request is repeated
					// once; a second failure goes to the outer catch.
					if (lpResponse.ok || lpResponse.errno == 1) {
						try {
							jsObj = lpResponse.jsResponse.getJSONObject("detail");
						} catch (Exception e) {
							Log.e(TAG, "", e);
							LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
							lpResponse = LPApplication.getInstance().getAccountService()
									.httpRequestWrapper(url, null, false);
							jsObj = lpResponse.jsResponse.getJSONObject("detail");
						}
					}
					// Only VK, Odnoklassniki and Mail.ru have a key here. For other networks, or
					// when jsObj is still null, result stays null and onPostExecute closes the
					// activity.
					switch (social) {
					case VK_SOCIAL:
						result = jsObj.getString("vk");
						break;
					case ODNOCLASSNIKI_SOCIAL:
						result = jsObj.getString("od");
						break;
					case MAILRU_SOCIAL:
						result = jsObj.getString("mr");
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result == null) {
					finish();
				} else {
					tmpResult = result;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(tmpResult);
						}
					});
				}
			}
		}.executeInThreadPool(social);
	}

	/**
	 * Posts the externally obtained token to SERVER_REQUEST_URL, then turns the reply into a
	 * stored session cookie and an activity result.
	 */
	private void requestSocialAuthServer(final int social, final String token, final String userId, final String expires, final String email) {
		new LPAsyncTask<Integer, Void, LPResponse>(this, "connect to " + socName[social]) {
			@Override
			protected LPResponse doInBackground(Integer... params) {

				LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
				// Cookies and the profile structure are reset before the request, so the new login
				// does not mix with a previous account's data.
				ProfileManager.initProfileStructure();

				int social = params[0];
				
				List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
				requestParams.add(new BasicNameValuePair(REQUEST_SOCIAL_ID, OSYS_SERVER_IDS[social]));
				requestParams.add(new BasicNameValuePair(REQUEST_PARAM_TOKEN, token));
				// Null or empty optional values are left out rather than sent blank; email is sent
				// for VK only.
				if (userId != null && !userId.isEmpty())
					requestParams.add(new BasicNameValuePair(REQUEST_PARAM_USER_ID, userId));
				if (expires != null && !expires.isEmpty())
					requestParams.add(new BasicNameValuePair(REQUEST_PARAM_EXPIRES, expires));
				if (social == VK_SOCIAL && email != null && !email.isEmpty())
					requestParams.add(new BasicNameValuePair(REQUEST_PARAM_EMAIL, email));

				LPResponse lpResponse = LPApplication.getInstance().getAccountService().httpRequestWrapper(SERVER_REQUEST_URL, requestParams, false);

				Log.v("TEST", "response:" + lpResponse.errno);

				return lpResponse;
			}

			@Override
			protected void onPostExecute(final LPResponse lpResponse) {
				super.onPostExecute(lpResponse);

				// Parsing, the getUserInfo call inside getIntentWithParamsForRegister, setResult
				// and finish all run on this new thread rather than the UI thread.
				new Thread() {
					@Override
					public void run() {
						LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
						int errno = lpResponse.errno;
						String session = "";
						try {
							JSONObject jsObj = new JSONObject(lpResponse.strServerResponse);
							// The session is read from detail when the reply wraps it, otherwise
							// from the top level. A missing sess or unparsable JSON sets errno -1.
							if (jsObj.has("detail")) {
								jsObj = jsObj.getJSONObject("detail");
							}
							session = jsObj.getString("sess");
							URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
							HttpCookie cookie = new HttpCookie("ext_session", session);
							cookie.setVersion(0);
							cookie.setDomain(".datingsite.example");
							cookie.setPath("/");
							LPCookieManager.getInstance().getCookieStore().add(uri, cookie);
							LPCookieManager.getInstance().saveCookieToPersistStorage(true);
						} catch (Exception e) {
							errno = -1;
							e.printStackTrace();
						}

						Intent intent = new Intent();
						// errno 0 and 2 both report LOGIN_SOCIAL_NEW_USER. Any other value except
						// 12 finishes with the cancel result set in onCreate.
						switch (errno) {
							case 0:
								intent = getIntentWithParamsForRegister();
								setResult(LOGIN_SOCIAL_NEW_USER, intent);
								break;
							case 2:
								intent = getIntentWithParamsForRegister();
								setResult(LOGIN_SOCIAL_NEW_USER, intent);
								break;
							case 12:
								// need recheck connect with web
								LPApplication.getInstance().clearSocialAuthData();
								// Relaunches this activity in the web flow. EXP_SOCIAL has the
								// same key as PARAM_SOCIAL, so the new instance reads the network
								// id from it.
								intent = new Intent(mContext, LoginSocialAuthorizationActivity.class);
								intent.putExtra(EXP_USE_OLD_WEB_AUTH, true);
								intent.putExtra(EXP_SOCIAL, social);
								startActivity(intent);
								finish();
								return;
						}
						finish();
					}
				}.start();
			}

		}.executeInThreadPool(social);
	}

	/**
	 * Builds the result intent from the server's user info, using the detail object when present.
	 * Only fields the server returns are added, except photourl, which defaults to an empty
	 * string. It is called only from the background threads above.
	 */
	private Intent getIntentWithParamsForRegister() {

		LPResponse lpResponse = LPApplication.getInstance().getAccountService().getUserInfo();

		JSONObject obj = lpResponse.jsResponse;
		if (obj.has("detail")) {
			obj = obj.optJSONObject("detail");
		}

		Bundle bundle = getIntent().getExtras();
		String login = null, nick = null, sex = null, sexpref = null, birthday = null;
		String photoUrl = "";
		if (bundle != null) {
			// The email extra serves as a fallback login and is replaced when the server returns
			// login.
			login = bundle.getString(EXP_USER_EMAIL);
		}
		if (obj.has("login")) {
			login = obj.optString("login");
		}
		if (obj.has("name")) {
			nick = obj.optString("name");
		}
		if (obj.has("pol")) {
			sex = obj.optString("pol");
		}
		if (obj.has("looksex")) {
			sexpref = obj.optString("looksex");
		}
		// The date is set only when all three parts exist; for example, bday 5, bmonth 3 and byear
		// 1990 give "5.3.1990".
		if (obj.has("bday") && obj.has("bmonth") && obj.has("byear")) {
			birthday = String.format("%s.%s.%s", obj.optString("bday"), obj.optString("bmonth"), obj.optString("byear"));
		}
		if (obj.has("foto")) {
			photoUrl = obj.optString("foto");
		}
		
		Intent intent = new Intent();
		intent.putExtra("social_auth", true);
		intent.putExtra("social_name", socName[socialNetworkId]);
		intent.putExtra("social_id", socialNetworkId);
		if (login != null) {
			intent.putExtra("login", login);
		}
		if (nick != null) {
			intent.putExtra("nick", nick);
		}
		if (birthday != null) {
			intent.putExtra("birthday", birthday);
		}
		if (sex != null) {
			intent.putExtra("sex", sex);
		}
		if (sexpref != null) {
			intent.putExtra("sexpref", sexpref);
		}
		intent.putExtra("photourl", photoUrl);
		intent.putExtra("social_id", socialNetworkId);
		
		return intent;
	}

}
