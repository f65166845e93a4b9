package com.obrinor.android.pushnotifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.obrinor.android.common.Logger;
import com.obrinor.android.data.ShortUrlListener;
import com.obrinor.android.data.ShortUrlResolver;
import com.obrinor.android.managers.SettingsManager;
import com.obrinor.android.v2.NavigationActivity;
import com.obrinor.android.v2.NotificationRoutingActivity;
import com.obrinor.android.v2.VerveAppConfig;
import com.obrinor.android.v2.VerveApplication;
import com.urbanairship.CoreReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.UrbanAirshipProvider;
import com.urbanairship.actions.ActionService;
import com.urbanairship.analytics.EventService;
import com.urbanairship.push.GCMPushReceiver;
import com.urbanairship.push.PushService;
import com.urbanairship.richpush.RichPushUpdateService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static push helpers. The provider is chosen by the "push_notification_type" config value. Only
 * the urban airship branches call a provider; the parse branches do nothing.
 */
public class VervePushUtils {
	public static final String UA_DEVELOPMENT_KEY = "ua_key_dev";
	public static final String UA_DEVELOPMENT_SECRET = "ua_secret_dev";
	public static final String UA_PRODUCTION_KEY = "ua_key";
	public static final String UA_PRODUCTION_SECRET = "ua_secret";
	public static final String GCM_ID = "ua_gcm_id";
	
	private static final String URBAN_AIRSHIP_PUSH_TAGS_KEY = "ua_tags";
	private static final String PARSE_PUSH_CHANNELS_KEY = "parse_channels";
	
	private static final String TAG_NAME_PREFIX = "tag_name_";
	
	private static final String PUSH_NOTIFICATIONS_URBAN_AIRSHIP = "urbanairship";
	private static final String PUSH_NOTIFICATIONS_PARSE = "parse";

	public static final String PUSH_LOG_TAG = "VervePush";

	/**
	 * enablePushNotifications
	 * 
	 * Enables or disables the ability for the application to register for push notifications with Google or parse.com.
	 */
	public static void enablePushNotifications(boolean enable) {
		PushNotificationType pushNotificationType = getPushNotificationType();
		
		if (pushNotificationType == PushNotificationType.TYPE_URBAN_AIRSHIP) {
				UAirship.shared().getPushManager().setPushEnabled(enable);
				UAirship.shared().getPushManager().setUserNotificationsEnabled(enable);
		}
		else if (pushNotificationType == PushNotificationType.TYPE_PARSE) {
			
		}

		// The local setting is stored whatever the provider type, including when none is
		// configured.
		SettingsManager.getInstance().setPushEnabled(enable);
	}
	
	/**
	 * getPushTags
	 * 
	 * Returns the current set of tags the user has set up with urban airship or parse.com 
	 * 
	 * @return	a set of user generated tags
	 */
	public static Set<String> getPushTags() {
		Set<String> tags;

		if (isUAPushConfigValid()) {
			tags = UAirship.shared().getPushManager().getTags();
		}
		else if (isParsePushConfigValid()) {
			// With parse or no provider configured, a new empty set is returned.
			tags = new HashSet<String>();
		}
		else {
			tags = new HashSet<String>();
		}
		return tags;
	}
	
	/**
	 * setPushTags
	 * 
	 * Sets the current set of tags the user has set up with urban airship or parse.com
	 *  
	 * @param tags a set of user generated tags
	 */
	public static void setPushTags(Set<String> tags) {
		// we always add an application version channel tag
		tags.add(getAppVersionAsChannel());
		
		// The caller's set has already been modified by adding the version tag, so an unmodifiable
		// set makes that add throw. Device tags are switched on if currently off.
		if (isUAPushConfigValid()) {
			UAirship.shared().getPushManager().setTags(tags);
			if (!UAirship.shared().getPushManager().getDeviceTagsEnabled()) {
				UAirship.shared().getPushManager().setDeviceTagsEnabled(true);
			}
		}
		else if (isParsePushConfigValid()) {
		}
	}
	
	/**
	 * validateParseChannelName
	 * 
	 * Checks the parse.com rules for what Parse.com channel names look like.
	 * 
	 * Must match request type: String regex: ^[a-zA-Z][A-Za-z0-9\-\_]+$
	 * 
	 * @param validateName - the user generated tag name
	 * @return true if valid, false if not
	 */
	private static boolean validateParseChannelName(String validateName) {
		// A null or empty name counts as valid. Otherwise the pattern needs a letter followed by
		// at least one letter, digit, hyphen or underscore, so a single character such as "a"
		// fails.
		boolean isChannelNameParseValid = true;
		
		if (TextUtils.isEmpty(validateName)) {
			isChannelNameParseValid = true;
		}
		else {
			isChannelNameParseValid = Pattern.matches("^[a-zA-Z][A-Za-z0-9\\-\\_]+$", validateName);
			if (!isChannelNameParseValid) {
				Logger.logDebug("validateParseChannelName - channel name is not valid: " + validateName);
			}
		}
		
		return isChannelNameParseValid;
	}
	
	/**
	 * getAppVersionAsChannel
	 * 
	 * Formats the current application version as a channel name for urban airship or parse.com
	 * 
	 * @return	a string formatted as v#_#_# ...
	 */
	private static String getAppVersionAsChannel() {
		String registeredVersion = VerveAppConfig.getAppRegVersion();
		// Example: registered version "3.2.1" becomes "v3_2_1".
		return String.format("v%s", registeredVersion.replace(".", "_"));
	}

	/**
	 * isUAPushConfigValid
	 * 
	 * Checks to make sure the urban airship push keys and init messages are set properly for the app
	 * 
	 * @return true if valid, false if not
	 */
	public static boolean isUAPushConfigValid() {
		boolean isUAPushConfigValid = false;
		PushNotificationType pushNotificationType = getPushNotificationType();
		
		if (pushNotificationType == PushNotificationType.TYPE_URBAN_AIRSHIP) {
			String gcmKey = VerveAppConfig.getString(GCM_ID, null);
			String urbanAirshipKey = VerveAppConfig.getString(UA_PRODUCTION_KEY, null);
			String urbanAirshipSecret = VerveAppConfig.getString(UA_PRODUCTION_SECRET, null);
			String urbanAirshipKeyDev = VerveAppConfig.getString(UA_DEVELOPMENT_KEY, null);
			String urbanAirshipSecretDev = VerveAppConfig.getString(UA_DEVELOPMENT_SECRET, null);
		
			// Let's check for each value being valid
			boolean isUASettingsValid = (urbanAirshipKey != null && urbanAirshipSecret != null) || (urbanAirshipKeyDev != null && urbanAirshipSecretDev != null);
			boolean isGCMSettingsValid = gcmKey != null;
			
			isUAPushConfigValid = isUASettingsValid && isGCMSettingsValid;
		}

		return isUAPushConfigValid;		
	}
	
	/**
	 * isParsePushConfigValid
	 * 
	 * Checks to make sure the parse.com push keys and init messages are set properly for the app
	 * 
	 * @return true if valid, false if not
	 */
	public static boolean isParsePushConfigValid() {
		boolean isParsePushConfigValid = false;
		PushNotificationType pushNotificationType = getPushNotificationType();
		
		if (pushNotificationType == PushNotificationType.TYPE_PARSE) {
			String parseAppId = VerveAppConfig.getString("parse_push_app_id", null);
			String parseClientKey = VerveAppConfig.getString("parse_push_client_key", null);

					// Let's check for each value being valid
			isParsePushConfigValid = !TextUtils.isEmpty(parseAppId) && !TextUtils.isEmpty(parseClientKey);
		}
		
		return isParsePushConfigValid;
	}
	
	/**
	 * isPushConfigured
	 * 
	 * @return true if push notifications are enabled and push type has been configured
	 */
	public static boolean isPushConfigured() {
		return ((getPushNotificationType() != PushNotificationType.TYPE_NONE) && (isUAPushConfigValid() || isParsePushConfigValid()));
	}
	
	/**
	 * getPushNotificationType
	 * 
	 * Returns the type of push notification service this app is configured for
	 * 
	 * @return	if urban airship push, returns PushNotificationType.TYPE_URBAN_AIRSHIP
	 * 			if parse.com push, returns PushNotificationType.TYPE_PARSE
	 * 			if none, returns PushNotificationType.TYPE_NONE
	 */
	public static PushNotificationType getPushNotificationType() {
		PushNotificationType toRet = PushNotificationType.TYPE_NONE;
		String pushNotificationTypeStr = VerveAppConfig.getString("push_notification_type", null);
		
		if (!TextUtils.isEmpty(pushNotificationTypeStr)) {
			// The value is trimmed and lowercased, so " UrbanAirship " matches. Unrecognised
			// values give TYPE_NONE.
			pushNotificationTypeStr = pushNotificationTypeStr.toLowerCase(Locale.getDefault()).trim();
			if (PUSH_NOTIFICATIONS_URBAN_AIRSHIP.equals(pushNotificationTypeStr)) {
				toRet = PushNotificationType.TYPE_URBAN_AIRSHIP;
			}
			else if (PUSH_NOTIFICATIONS_PARSE.equals(pushNotificationTypeStr)) {
				toRet = PushNotificationType.TYPE_PARSE;
			}
		}
		return toRet;
	}
	
	public enum PushNotificationType {
		TYPE_NONE,
		TYPE_URBAN_AIRSHIP,
		TYPE_PARSE
	}
	
	public static void initParsePush(Context context) {
	}
	
	/**
	 * isVibrationEnabled
	 * 
	 * @return true if vibration is enabled, false if not
	 */
	public static boolean isVibrationEnabled() {
		return SettingsManager.getInstance().isPushVibrationEnabled();
	}
	
	/**
	 * setVibrateEnabled
	 * 
	 * @param isVibrate true to vibrate, false to not vibrate
	 */
	public static void setVibrateEnabled(boolean isVibrate) {
		// The provider setting is changed only for urban airship. The local setting is always
		// stored.
		if (getPushNotificationType() == PushNotificationType.TYPE_URBAN_AIRSHIP) {
			UAirship.shared().getPushManager().setVibrateEnabled(isVibrate);
		}
		
		SettingsManager.getInstance().setPushVibrationEnabled(isVibrate);
	}
	
	/**
	 * isSoundEnabled
	 * 
	 * @return true if sound is enabled, false if not
	 */
	public static boolean isSoundEnabled() {
		return SettingsManager.getInstance().isPushSoundEnabled();
	}
	
	/**
	 * setSoundEnabled
	 * 
	 * @param isSoundEnabled	true to enable sound, false to not enable sound
	 */
	public static void setSoundEnabled(boolean isSoundEnabled) {
		if (getPushNotificationType() == PushNotificationType.TYPE_URBAN_AIRSHIP) {
			UAirship.shared().getPushManager().setSoundEnabled(isSoundEnabled);
		}
		
		SettingsManager.getInstance().setPushSoundEnabled(isSoundEnabled);
	}
	
	/**
	 * getTagsKeyString
	 * 
	 * @return the tags based on the notification type
	 */
	public static String getTagsKeyString() {
		PushNotificationType pushNotificationType = getPushNotificationType();
		// Returns null when no push type is configured.
		if (pushNotificationType == PushNotificationType.TYPE_URBAN_AIRSHIP) {
			return URBAN_AIRSHIP_PUSH_TAGS_KEY;
		}
		else if (pushNotificationType == PushNotificationType.TYPE_PARSE) {
			return PARSE_PUSH_CHANNELS_KEY;
		}
		else {
			// unknown or no push type
			return null;
		}
	}
	
	/**
	 * getTagsNamesKeyString
	 * 
	 * @param id
	 * @return tag + id string
	 */
	public static String getTagsNamesKeyString(String id) {
			// Example: id "7" gives "tag_name_7".
			return TAG_NAME_PREFIX + id;
	}
	
	/**
	 * updatePushTags
	 * 
	 * Adds or removes tags based on the user's settings
	 */
	public static void updatePushTags() {
		// Only tags enabled in settings are kept. An empty or null tag list still goes through
		// setPushTags, which adds the version tag.
		Set<String> newTags = new HashSet<String>();
		String[] pushNotificationTags = SettingsManager.getInstance().getPushTags();
		
		if (pushNotificationTags != null && pushNotificationTags.length > 0) {
			for (String tag: pushNotificationTags) {
				if (SettingsManager.getInstance().isPushNotificationTagEnabled(tag)) {
					newTags.add(tag);
				}
			}
		}
		setPushTags(newTags);
	}
	
	/**
	 * getLowercaseKeysBundle
	 * 
	 * Returns a new list of extras from the push notification message with any extras being lowercase
	 * 
	 * @param bundleIn Extras from the push notification message
	 * @return 	a new list of extras from the push message with any extras being lowercase
	 */
	public static Bundle getLowercaseKeysBundle(Bundle bundleIn) {
		// Works on a copy; the input bundle is not changed. Only the four known extras, matched
		// case-insensitively, get lowercase keys, and only when their values are Strings. Other
		// values keep their original key. If both "EID" and "eid" exist, key iteration order
		// decides which value survives.
		Bundle bundleRet = new Bundle(bundleIn);
		ArrayList<String> keysToReorder = new ArrayList<String>();

		Set<String> keysToChange = bundleIn.keySet();
		for (String key : keysToChange) {
			if (isKeyPresent(key)) {
				keysToReorder.add(key);
			}
		}
		
		Object keyValue;
		for (String key : keysToReorder) {
			keyValue = bundleIn.get(key);
			
			if (keyValue instanceof String) {
				bundleRet.remove(key);
				bundleRet.putString(key.toLowerCase(Locale.US), (String) keyValue);
			}
		}
		
		return bundleRet;
	}
	
	/**
	 * isKeyPresent
	 * 
	 * @param s A key to search for
	 * @return true if the key is present, false if it is not
	 */
	private static boolean isKeyPresent(String s) {
		boolean isKeyPresent = false;
		
		if (!TextUtils.isEmpty(s)) {
			String keysToSearchFor[] = {VervePushUtils.EXTRA_CAT, VervePushUtils.EXTRA_SEID, VervePushUtils.EXTRA_EID, VervePushUtils.EXTRA_VDO};
			
			for (String keyToSearchFor : keysToSearchFor) {
				// The input is lowercased before comparing, so the EXTRA_ constants must stay
				// lowercase to match.
				if (s.toLowerCase(Locale.US).equals(keyToSearchFor)) {
					isKeyPresent = true;
					break;
				}
			}
		}
		
		return isKeyPresent; 
	}
	
	// these are the extras from the push notification
	public final static String EXTRA_CAT = "cat";
	public final static String EXTRA_EID = "eid";
	public final static String EXTRA_SEID = "seid";
	public final static String EXTRA_VDO = "vdo";

	/**
	 * handlePushExtras
	 * 
	 * When a push notification is tapped, the launch activity is opened with a bundle containing a category, a short extra id, 
	 * and an external id handle what should be displayed. If a short id is passed, then the short url actually needs to be unwrapped 
	 * first. Handle the logic for that here and then push the proper intent creation to the other 
	 * handler function.
	 * 
	 * @param extrasIn A bundle containing push notification extras
	 */
	public static void handlePushExtras(Bundle extrasIn)  {
		Bundle extras = getLowercaseKeysBundle(extrasIn);
		
		final String extra_vdo = extras.getString(EXTRA_VDO);
		final String extra_eid = extras.getString(EXTRA_EID);
		final String extra_seid = extras.getString(EXTRA_SEID);
		final String extra_cat = extras.getString(EXTRA_CAT);

		// The resolver may call back later, which is why the extras are captured as finals. If
		// resolving fails, the external id is used instead. If that is empty too, the tap falls
		// through to category navigation.
		if (extra_seid != null && extra_seid.length() > 0) {
			// resolve the short id first; fall back to the external id if that fails
			ShortUrlListener listener = new ShortUrlListener() {
				@Override
				public void onResolved(String longUrl) {
					handleNotificationTap(extra_vdo, longUrl, extra_cat);
				}
				@Override
				public void onFailed(Exception e) {
					handleNotificationTap(extra_vdo, extra_eid, extra_cat);
				}
			};
			ShortUrlResolver.getInstance().unshort(extra_seid, listener);
		}
		else {
			handleNotificationTap(extra_vdo, extra_eid, extra_cat);
		}
	}
	
	/**
	 * handleShortUri
	 * 
	 * Resolves the short extra id, if present, without a listener.
	 * 
	 * @param extras Push notification extras
	 */
	public static void handleShortUri (Bundle extras) {
		final String extra_seid = extras.getString(EXTRA_SEID);
		
		if (extra_seid != null && extra_seid.length() > 0) {
			// With a null listener, the result of resolving is not routed anywhere from here.
			ShortUrlResolver.getInstance().unshort(extra_seid, null);
		}
	}
	
	/**
	 * handleNotificationTap
	 * 
	 * Handles the intent creation logic for what should happen when a push notification is tapped.
	 * 
	 * @param extra_vdo Whether the push message contains video or not
	 * @param extra_eid An external id for a push item
	 * @param extra_cat A category id for a push item
	 */
	private static void handleNotificationTap(String extra_vdo, String extra_eid, String extra_cat) {
		Context appContext;
		
		// The urban airship context is used only when its configuration is valid. Every other case
		// uses the application's own context.
		if (VervePushUtils.isUAPushConfigValid()) {
			appContext = UAirship.getApplicationContext();
		}
		else if (VervePushUtils.isParsePushConfigValid()) {
			appContext = VerveApplication.getInstance().getApplicationContext();
		}
		else {
			appContext = VerveApplication.getInstance().getApplicationContext();
		}
		
		// The video player opens only when vdo is "y" (case-insensitive) and eid is a network URL.
		// Any other eid goes to notification routing along with the category. With no eid,
		// navigation opens by category.
		if (extra_eid != null && extra_eid.length() > 0) {
			if (!TextUtils.isEmpty(extra_vdo) && "y".equals(extra_vdo.toLowerCase(Locale.getDefault())) && URLUtil.isNetworkUrl(extra_eid)) {
	            Intent i = NavigationActivity.createVideoPlayerIntent(extra_eid, appContext);
	            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
	            // application context, not from an activity.
	            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	            appContext.startActivity(i);
			}
			else {
				Intent launchNotificationActivity = NotificationRoutingActivity.createIntent(extra_eid, extra_cat, appContext);
				launchNotificationActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(launchNotificationActivity);
			} 
        } else {
        	Intent launchNavActivity = NavigationActivity.createIntent(extra_cat, null, appContext);
        	launchNavActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        	appContext.startActivity(launchNavActivity);
        }
		
		((VerveApplication)appContext).getCAPI().reportTappingPushNotification();
	}
	
	/**
	 * setUAComponentsEnabled
	 * 
	 * Disable/enable the urban airship components.
	 * 
	 * @param context	Application context
	 * @param value		Flag to enable or disable these components		
	 */
	public static void setUAComponentsEnabled(Context context, boolean value) {
		Logger.logDebug("Urban Airship components enabled: " + value);
		// DEFAULT restores the state declared in the manifest rather than forcing the component
		// on.
		int componentState = value ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		
		PackageManager mng = context.getPackageManager();
		
		// Every listed component receives the same state and the same flags value.
		mng.setComponentEnabledSetting(new ComponentName(context, CoreReceiver.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, GCMPushReceiver.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, PushService.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, EventService.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, VerveUAIntentReceiver.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, UrbanAirshipProvider.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, ActionService.class), componentState, PackageManager.DONT_KILL_APP);
	    mng.setComponentEnabledSetting(new ComponentName(context, RichPushUpdateService.class), componentState, PackageManager.DONT_KILL_APP);
	}
	
	public static void setParsePushComponentsEnabled(Context context, boolean value) {
	}
}
