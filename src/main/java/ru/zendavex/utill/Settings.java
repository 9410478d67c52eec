/*
 * Stores and reads app-wide values in one private SharedPreferences file named by LPSETTINGS,
 * through static methods that each fetch the file from the LPApplication instance, so they can be
 * called without passing a Context. Every getter passes its own default for a missing key, so
 * callers see a value such as 0, -1, 1, true, null or an empty string before anything has been
 * written. Some keys are built per item by joining an id or name, an underscore and a base key, or
 * by appending a name to a prefix, so one base key yields one entry per item. Most setters use
 * commit, which writes to disk before returning, while a few use apply, which returns at once and
 * writes in the background.
 */
package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

import ru.zendavex.app.LPApplication;

/**
 * This class helps to  store and load present settings
 */
public class Settings {

	/**
	 * Name of the shared preferences file that every method here reads and writes.
	 */
	private static final String LPSETTINGS = "lpsettings";
	private static final String PREF_FIRST_LAUNCH = "firstlaunch-2.4";
    private static final String PREF_MASTER_PASSED = "intro_passed";
	/**
	 * Public so other code can use the same key; getTrialIsEnabled reads it with a default of
	 * true, so a user who never stored a value is treated as enabled.
	 */
	public static final String PREF_TRIAL_IS_USED = "trial_is_used";
	private static final String PREF_ANONYMOUS_CHAT_AGREEMENT = "anonymous_chat_agreement";
	private static final String PREF_SEND_LOCATION_PERMISSION = "send_location_permission";

	/* vote */
	private static final String PREF_APP_VOTE_FIRST_LOGIN_TIME = "app_vote_first_login_time";
	/**
	 * Holds a counter that addAndGetVoteActiveCounter moves up by one per call, starting from a
	 * missing-key default of -1.
	 */
	private static final String PREF_APP_VOTE_GO_ACTIVE_COUNTER = "app_vote_go_active_counter";
	private static final String PREF_APP_VOTE = "app_vote";

	/* last user login */
	private static final String PREF_LAST_USER_LOGIN = "last_user_login";
    private static final String PREF_LAST_USER_LOGIN_2 = "last_user_login_2";
	private static final String PREF_LAST_BASE_URL = "last_base_url";

	/* ads */
	private static final String PREF_AD_LAST_UP_AND_ELITE_REMINDER_TIME = "app_last_up_and_elite_reminder_time";
	private static final String PREF_EARN_PREMIUM_USED = "earn_premium_used";
	private static final String PREF_FREE_PREMIUM_OFFER = "free_premium_offer";
	private static final String PREF_FREE_PREMIUM_OFFER_START_TIME = "free_premium_offer_start_time";
	private static final String PREF_CAMPAIGN_WAS_ASKED_ANSWER = "campaign_was_asked_answer";
	private static final String PREF_CAMPAIGN_WAS_ASKED = "campaign_was_asked";

	/* dictionary with constants */
	private static final String PREF_CONSTANT_DICTIONARY = "const_dictionary";

	/**
	 * Values stored under the app_vote key by setVoteStatus; getVoteStatus falls back to
	 * VOTE_STATUS_NOT_VOTED when nothing was stored.
	 */
	public static int VOTE_STATUS_NOT_VOTED = 0;
	public static int VOTE_STATUS_ALREADY_VOTED = 1;
	public static int VOTE_STATUS_USER_DENIED = 2;

	private static final String PREF_LAST_LATITUDE = "last_latitude";
	private static final String PREF_LAST_LONGITUDE = "last_longitude";
	private static final String PREF_GEOCHAT_TOP_MSG_ID = "geochat_top_msg_id";
	private static final String PREF_GEOCHAT_BOTTOM_MSG_ID = "geochat_bottom_msg_id";

	private static final String PREF_GEOCHAT_SHOW_PROMO_IN_CHAT = "pref_geochat_show_promo_in_chat";
	private static final String PREF_GEOCHAT_SHOW_PROMO_IN_GC = "pref_geochat_show_promo_in_gc";
	private static final String PREF_STICKER_SET_SORT_POSITION = "pref_sticker_set_sort_position";
    private static final String PREF_MEETING_ID = "pref_meeting_id";
    private static final String PREF_MEETING_TYPE = "pref_meeting_type";
	public static final String PREF_PUSH_STACK_DATA = "push_stack_data";
	public static final String PREF_AFFILIATE_ID = "affiliate_id";
	private static final String PREF_PAGE_VIEW_COUNT = "pref_page_count";
	private static final String PREF_USER = "pref_user";
	public static final String PREF_LAST_NOTIFY_TYPE = "pref_last_notify_type";
	private static final String PREF_USER_REGISTRATION_TIME = "pref_user_registration_time";

	private static final String PREF_LAST_TRENDS_SHOW_TIME = "pref_last_trends_show_time";

	/**
	 * Prefix rather than a full key: the SKU name is appended directly with no separator, so a SKU
	 * named "gold" is stored under "sku_gold".
	 */
	public static final String PREF_SKU_DETAILS_JSON = "sku_";

	public static final String PREF_LAST_PAYSOURCE_TYPE = "pref_last_notify_type";

    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";

	/**
	 * @return the SharedPreferences object.
	 */
	private static final SharedPreferences getPreference(Context context) {
		// MODE_PRIVATE limits the file to this app; the platform returns the same preferences
		// object for the same name, so all methods here share one store.
		return context.getSharedPreferences(LPSETTINGS, Context.MODE_PRIVATE);
	}

	/* vote */
	public static long getVoteFirstLoginTime() {
		// A result of 0 means setVoteFirstLoginTime has never run; otherwise it is wall-clock
		// milliseconds since the epoch.
		return getPreference(LPApplication.getInstance()).getLong(PREF_APP_VOTE_FIRST_LOGIN_TIME, 0);
	}

	public static void setVoteFirstLoginTime() {
		// Always stores the current time, so calling it again moves the recorded first-login
		// moment forward.
		getPreference(LPApplication.getInstance()).edit().putLong(PREF_APP_VOTE_FIRST_LOGIN_TIME, System.currentTimeMillis()).commit();
	}

	public static String getLastUserLogin() {
		// Returns an empty string, not null, when no login has been saved.
		return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_LOGIN, "");
	}

	public static void setLastUserLogin(String userLogin) {
		getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN, userLogin).commit();
	}

    public static String getLastUserLogin2() { return getPreference(LPApplication.getInstance()).getString(PREF_LAST_USER_LOGIN_2, ""); }

    public static void setLastUserLogin2(String userLogin) { getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_USER_LOGIN_2, userLogin).commit(); }

	/**
	 * app_last_up_and_elite_reminder_time
	 */
	public static long getAppLastUploadPhotoShowPromoTime() {
		// Returns 0 until the setter has run once, so a caller that compares this time against now
		// sees a very large gap on first use.
		return getPreference(LPApplication.getInstance()).getLong(PREF_AD_LAST_UP_AND_ELITE_REMINDER_TIME, 0);
	}

	public static void setAppLastUploadPhotoShowPromoTime() {
		getPreference(LPApplication.getInstance()).edit().putLong(PREF_AD_LAST_UP_AND_ELITE_REMINDER_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * anonymous_chat_agreement
	 */
	public static boolean getAnonymousChatAgreement() {
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_ANONYMOUS_CHAT_AGREEMENT, false);
	}

	/**
	 * earn_premium_used
	 */
	public static void setEarnPremiumUsed(boolean earnPremiumUsed) {
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_EARN_PREMIUM_USED, earnPremiumUsed).commit();
	}

	/**
	 * send_location_permission
	 */
	public static boolean getSendUserLocationPermissionIsEnabled() {
		// Defaults to true, so location sending counts as enabled until the user turns it off
		// through the setter.
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_SEND_LOCATION_PERMISSION, true);
	}

	public static void setSendUserLocationPermissionIsEnabled(boolean sendLocation) {
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_SEND_LOCATION_PERMISSION, sendLocation).commit();
	}

	public static boolean getEarnPremiumUsed() {
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_EARN_PREMIUM_USED, false);
	}

	/**
	 * anonymous_chat_agreement
	 */
	public static void setAnonymousChatAgreement(boolean agree) {
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_ANONYMOUS_CHAT_AGREEMENT, agree).commit();
	}

	/**
	 * app_vote_go_active_counter
	 */
	public static int addAndGetVoteActiveCounter() {
		// The -1 default makes the first call return 0: -1 is read, pre-incremented to 0, stored
		// and returned; the next call reads 0 and returns 1. The read and the write are separate
		// steps with no lock, so two concurrent callers can get the same number.
		int value = getPreference(LPApplication.getInstance()).getInt(PREF_APP_VOTE_GO_ACTIVE_COUNTER, -1);
		getPreference(LPApplication.getInstance()).edit().putInt(PREF_APP_VOTE_GO_ACTIVE_COUNTER, ++value).commit();
		return value;
	}

	/**
	 * Overwrites the counter directly, for example to reset it; after setting 0, the next
	 * addAndGetVoteActiveCounter returns 1.
	 */
	public static void setVoteActiveCounter(int value) {
		getPreference(LPApplication.getInstance()).edit().putInt(PREF_APP_VOTE_GO_ACTIVE_COUNTER, value).commit();
	}

	public static int getVoteStatus() {
		return getPreference(LPApplication.getInstance()).getInt(PREF_APP_VOTE, VOTE_STATUS_NOT_VOTED);
	}

	public static void setVoteStatus(int status) {
		getPreference(LPApplication.getInstance()).edit().putInt(PREF_APP_VOTE, status).commit();
	}

	/**
	 * Get constant dictionary back.
	 */
	public static final synchronized String getConstDictionary() {
		// Synchronized together with putConstDictionary on the class, so a read never overlaps a
		// write made through these two methods; returns null when nothing has been stored.
		return getPreference(LPApplication.getInstance()).getString(PREF_CONSTANT_DICTIONARY, null);
	}

	/**
	 * Add constant dictionary.
	 */
	public static final synchronized void putConstDictionary(String dictionary) {
		getPreference(LPApplication.getInstance()).edit().putString(PREF_CONSTANT_DICTIONARY, dictionary).commit();
	}

	/**
	 * @return <code>true</code> until {@link #discardFirstLaunch()} has been
	 *         called; <code>false</code> otherwise.
	 */
	public static final synchronized Boolean isFirstLaunch() {
		// Returns true on every call until discardFirstLaunch stores false; a Boolean is returned,
		// autoboxed from the primitive.
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_FIRST_LAUNCH, true);
	}

	/**
	 * Save to preferences that the first launch is over.
	 */
	public static final synchronized void discardFirstLaunch() {
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_FIRST_LAUNCH, false).commit();
	}

	/**
	 * {campaignId}_campaign_was_asked
	 */
	public static boolean getCampaignWasAsked(int campaignId) {
		// The key is the campaign id, an underscore and the base key, so campaign 5 is tracked
		// under "5_campaign_was_asked" and each campaign is independent.
		return getPreference(LPApplication.getInstance()).getBoolean(campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED, false);
	}

	public static void setCampaignWasAsked(int campaignId) {
		// Only ever stores true; nothing here clears the flag once it is set.
		getPreference(LPApplication.getInstance()).edit().putBoolean(campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED, true).commit();
	}

	/**
	 * {campaignId}_campaign_was_asked_answer
	 */
	public static int getCampaignWasAskedAnswer(int campaignId) {
		// Per-campaign key like "5_campaign_was_asked_answer"; -1 means no answer has been stored
		// for that campaign.
		return getPreference(LPApplication.getInstance()).getInt(campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, -1);
	}

	public static void setCampaignWasAskedAnswer(int campaignId, int value) {
		getPreference(LPApplication.getInstance()).edit().putInt(campaignId + "_" + PREF_CAMPAIGN_WAS_ASKED_ANSWER, value).commit();
	}

	/**
	 * free_premium_offer_start_time
	 */
	public static long getFreePremiumOfferStartTime() {
		// 0 means no offer start has been recorded; the setter always stores the current time.
		return getPreference(LPApplication.getInstance()).getLong(PREF_FREE_PREMIUM_OFFER_START_TIME, 0);
	}

	public static void setFreePremiumOfferStartTime() {
		getPreference(LPApplication.getInstance()).edit().putLong(PREF_FREE_PREMIUM_OFFER_START_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * {offerName}_free_premium_offer
	 */
	public static int getFreePremiumOffer(String offerName) {
		// The offer name is used as given in the key, so "weekly" maps to
		// "weekly_free_premium_offer"; a null name becomes "null_free_premium_offer" through
		// string concatenation.
		return getPreference(LPApplication.getInstance()).getInt(offerName + "_" + PREF_FREE_PREMIUM_OFFER, -1);
	}

	/**
	 * {offerName}_free_premium_offer
	 */
	public static void setFreePremiumOffer(String offerName, int value) {
		getPreference(LPApplication.getInstance()).edit().putInt(offerName + "_" + PREF_FREE_PREMIUM_OFFER, value).commit();
	}

	public static void setGeoChatBottomId(long conferenceId, long msgId){
		// Each conference keeps its own bottom message id, keyed as
		// "<conferenceId>_geochat_bottom_msg_id".
		getPreference(LPApplication.getInstance()).edit().putLong(conferenceId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, msgId).commit();
	}

	public static long getGeoChatBottomId(long conferenceId){
		// -1 tells the caller that no bottom id has been saved for this conference.
		return getPreference(LPApplication.getInstance()).getLong(conferenceId + "_" + PREF_GEOCHAT_BOTTOM_MSG_ID, -1);
	}

	public static void setGeoChatTopId(long conferenceId, long msgId){
		getPreference(LPApplication.getInstance()).edit().putLong(conferenceId + "_" + PREF_GEOCHAT_TOP_MSG_ID, msgId).commit();
	}

	public static long getGeoChatTopId(long conferenceId){
		// Like the bottom id, -1 means no top id has been saved for this conference.
		return getPreference(LPApplication.getInstance()).getLong(conferenceId + "_" + PREF_GEOCHAT_TOP_MSG_ID, -1);
	}

	public static boolean isGeoChatInvitePromoInGCWasShown() {
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, false);
	}

	public static void setGeoChatInvitePromoInGCWasShown() {
		// One-way flag: only true is ever written, so once set the promo counts as shown for good.
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_GC, true).commit();
	}
	public static boolean isGeoChatInvitePromoInChatWasShown() {
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, false);
	}

	public static void setGeoChatInvitePromoInChatWasShown() {
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_GEOCHAT_SHOW_PROMO_IN_CHAT, true).commit();
	}

    public static final synchronized Boolean isMasterPassed() {
        // Synchronized like setMasterIsPassed; reads false until that method has run.
        return getPreference(LPApplication.getInstance()).getBoolean(PREF_MASTER_PASSED, false);
    }

    public static final synchronized void setMasterIsPassed() {
        getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_MASTER_PASSED, true).commit();
    }

	public static void setStickerSetSortPosition(int productId, long sortPosition){
		// The int id is turned into text in the key the same way as the long id in
		// getStickerSetSortPosition, so id 7 reads and writes "7_pref_sticker_set_sort_position"
		// in both methods.
		getPreference(LPApplication.getInstance()).edit().putLong(productId + "_" + PREF_STICKER_SET_SORT_POSITION, sortPosition).commit();
	}

	public static long getStickerSetSortPosition(long productId){
		// Returns -1 for a sticker set that has no stored position.
		return getPreference(LPApplication.getInstance()).getLong(productId + "_" + PREF_STICKER_SET_SORT_POSITION, -1);
	}

	public static final synchronized void setLastLocation(final Location location){
		if(location ==null)
			return;
		// Coordinates are cast from double to float, keeping about seven significant digits, so a
		// stored value like 55.7558260 reads back slightly rounded. Latitude and longitude are two
		// separate commits, and the method's synchronization keeps getLastLocation from reading
		// between them.
		getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LATITUDE, (float) location.getLatitude()).commit();
		getPreference(LPApplication.getInstance()).edit().putFloat(PREF_LAST_LONGITUDE, (float) location.getLongitude()).commit();
	}

	public static final synchronized Location getLastLocation(){
		// Always returns a new Location tagged with the provider name "last_loc"; it is never
		// null.
		final Location location = new Location("last_loc");
		// With nothing stored both coordinates fall back to 0, so the caller gets the point 0,0
		// rather than a missing location.
		location.setLatitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LATITUDE, 0));
		location.setLongitude(getPreference(LPApplication.getInstance()).getFloat(PREF_LAST_LONGITUDE, 0));
		return location;
	}

	public static String getLastBaseUrl() {
		// Returns null, not an empty string, when no base URL has been saved.
		return getPreference(LPApplication.getInstance()).getString(PREF_LAST_BASE_URL, null);
	}

	public static void setLastBaseUrl(String url) {
		getPreference(LPApplication.getInstance()).edit().putString(PREF_LAST_BASE_URL, url).commit();
	}

    public static void setCurrentMeetingId(int id){getPreference(LPApplication.getInstance()).edit().putInt(PREF_MEETING_ID, id).commit();}

    public static int getCurrentMeetingId(){
		// -1 is the value returned when no meeting id has been stored.
		return getPreference(LPApplication.getInstance()).getInt(PREF_MEETING_ID, -1);}

    public static void setCurrentMeetingType(int id){getPreference(LPApplication.getInstance()).edit().putInt(PREF_MEETING_TYPE, id).commit();}

    public static int getCurrentMeetingType(){
        // -1 is the value returned when no meeting type has been stored.
        return getPreference(LPApplication.getInstance()).getInt(PREF_MEETING_TYPE, -1);}

	public static void setPushStackDataCount(int id, int count){
		// Each push id gets its own counter under "<id>_push_stack_data".
		getPreference(LPApplication.getInstance()).edit().putInt(id + "_" + PREF_PUSH_STACK_DATA, count).commit();
	}

	public static int getPushStackDataCount(int id){
		// Defaults to 1 rather than 0 for a push id that has no stored count.
		return getPreference(LPApplication.getInstance()).getInt(id + "_" + PREF_PUSH_STACK_DATA, 1);
	}

	/**
	 * Returns null when no affiliate id has been saved.
	 */
	public static String getAffiliateId(){return getPreference(LPApplication.getInstance()).getString(PREF_AFFILIATE_ID, null);}
	public static void setAffiliateId(String id){getPreference(LPApplication.getInstance()).edit().putString(PREF_AFFILIATE_ID, id).commit();}

	public static int getPageViewCount(String appSection){
		// The char '_' is joined as text, so section "chat" uses the key "pref_page_count_chat";
		// the count reads 1 before any increment.
		return getPreference(LPApplication.getInstance()).getInt(PREF_PAGE_VIEW_COUNT + '_' + appSection, 1);
	}

	public static void addPageViewCount(String appSection){
		// Reads then writes with no lock: from an empty store the first call stores 2, because the
		// read default is 1, and two concurrent calls can both store the same number.
		getPreference(LPApplication.getInstance()).edit().putInt(PREF_PAGE_VIEW_COUNT + '_' + appSection, getPageViewCount(appSection) + 1).commit();
	}

	public static long getLastTrendsShowTime() {
		// 0 means trends have never been marked as shown.
		return getPreference(LPApplication.getInstance()).getLong(PREF_LAST_TRENDS_SHOW_TIME, 0);
	}

	public static void setLastTrendsShowTime() {
		getPreference(LPApplication.getInstance()).edit().putLong(PREF_LAST_TRENDS_SHOW_TIME, System.currentTimeMillis()).commit();
	}

    public static void setLastPaysourceNumber(String lastPaysourceNumber) {
        getPreference(LPApplication.getInstance()).edit().putString(Settings.PREF_LAST_NOTIFY_TYPE, lastPaysourceNumber).apply();
    }

    public static String getLastPaysourceNumber() {
        return getPreference(LPApplication.getInstance()).getString(Settings.PREF_LAST_NOTIFY_TYPE, "");
    }

	public static void setLastNotifyType(String lastNotifyType) {
		getPreference(LPApplication.getInstance()).edit().putString(Settings.PREF_LAST_NOTIFY_TYPE, lastNotifyType).commit();
	}

	public static String getLastNotifyType() {
		return getPreference(LPApplication.getInstance()).getString(Settings.PREF_LAST_NOTIFY_TYPE, "");
	}

	public static long getDaysAfterRegistration() {
        // 0 is taken as no registration time on record.
        long time = getPreference(LPApplication.getInstance()).getLong(PREF_USER_REGISTRATION_TIME, 0);
		// On the first call the current time is saved as the registration time, so later calls
		// count days from that first call.
		if (time == 0) {
            Calendar begin = Calendar.getInstance();
            time = begin.getTimeInMillis();
			setDaysAfterRegistration(time);
        }

        // The start moment is cut to midnight of its own day before counting whole days to now in
        // the default time zone. Registered at 23:00 yesterday and asked at 01:00 today gives 1,
        // and asked on the same day gives 0.
        return Days.daysBetween(new DateTime(time).withTimeAtStartOfDay(), new DateTime()).getDays();
    }

	public static void setDaysAfterRegistration(long time) {
		// Uses apply, so the write finishes in the background; reads in the same process still see
		// the new value straight away.
		getPreference(LPApplication.getInstance()).edit().putLong(PREF_USER_REGISTRATION_TIME, time).apply();
	}

	public static long getRegistrationTime() {
		// Unlike getDaysAfterRegistration, this never stores anything and returns 0 when no time
		// is saved.
		return getPreference(LPApplication.getInstance()).getLong(PREF_USER_REGISTRATION_TIME, 0);
	}

	public static boolean getTrialIsEnabled() {
		// Defaults to true when the key has never been written.
		return getPreference(LPApplication.getInstance()).getBoolean(PREF_TRIAL_IS_USED, true);
	}

	public static void setTrialIsEnabled(boolean isUse){
		getPreference(LPApplication.getInstance()).edit().putBoolean(PREF_TRIAL_IS_USED, isUse).apply();
	}

	public static String getSkuDetailsJson(String skuName){
		// Returns an empty string for a SKU with no saved JSON, so callers must treat "" as
		// missing rather than expect null.
		return getPreference(LPApplication.getInstance()).getString(PREF_SKU_DETAILS_JSON + skuName, "");
	}

	public static void setSkuDetailsJson(String skuName, String value){
		// Stored per SKU under the sku_ prefix, using apply, so the write happens in the
		// background.
		getPreference(LPApplication.getInstance()).edit().putString(PREF_SKU_DETAILS_JSON + skuName, value).apply();
	}

}
