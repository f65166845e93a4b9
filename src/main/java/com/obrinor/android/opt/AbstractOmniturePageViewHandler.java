/*
 * Sends analytics events through an AppMeasurement tracker, with the report hooks left for
 * subclasses to fill in. init must run first: it stores the application and API and creates the
 * tracker. setHierarchy then indexes every display block of a tree by id, so subclasses can look
 * blocks up. Before reporting, subclasses call ensureConfiguration. It runs configure whenever the
 * stored locale name or registration id is empty or no longer matches the API, and configure
 * copies the suite and server preferences into the tracker. The report methods defined here do
 * nothing, and a subclass overrides those it sends.
 */
package com.obrinor.android.opt;

import android.app.Application;

import com.omniture.AppMeasurement;
import com.obrinor.android.common.Logger;
import com.obrinor.android.managers.PageviewHandler;
import com.obrinor.android.v2.VerveUtils;
import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.UserPreferences;
import com.garrotor.capi.Verve;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractOmniturePageViewHandler implements PageviewHandler {
	
	/**
	 * Flat index of the current hierarchy keyed by block id, rebuilt by setHierarchy; a later
	 * block whose id is already present replaces the earlier one.
	 */
	private Map<Integer, DisplayBlock> displayBlocks = new HashMap<Integer, DisplayBlock>();
	
	protected Application app;
	protected Verve api;
	protected AppMeasurement omniture;
	
	/**
	 * localeName and apiId hold the locale name and registration id seen by the last configure
	 * call; ensureConfiguration compares them with the API's current values, and an empty one
	 * forces configure to run again.
	 */
	protected String localeName;
	protected String apiId;

	protected String pubname;
	
	
	/**
	 * Adds the block, then recurses depth-first into its children so the whole subtree is indexed;
	 * the recursion is as deep as the tree.
	 */
	private void fill(DisplayBlock block) {
		displayBlocks.put(block.getId(), block);
		for (DisplayBlock c : block.getDisplayBlocks()) {
			fill(c);
		}
	}
	
	@Override
	public void reset() {
		
	}
	
	@Override
	public void init(Application app, Verve api) {
		this.app = app;
		this.api = api;
		
		omniture = new AppMeasurement(app);
		// The tracker logs its own tracking only when the app logger is in debug mode.
		omniture.debugTracking = Logger.isDebugEnabled();
	}
	
	@Override
	public void reportCustomPageview(String pageId, Integer moduleId,
			Integer itemId) {
	}
	
	@Override
	public void reportMediaThumbsView(DisplayBlock block,
			ContentItem contentItem) {

	}
	
	@Override
	public void reportMediaView(DisplayBlock block, ContentItem contentItem,
			MediaItem mediaItem, boolean inLightbox, int position, boolean isSwiping) {

	}
	
	@Override
	public void reportVideoPlay(DisplayBlock block, ContentItem item,
			MediaItem frameContent, boolean inLightbox, int position,
			VideoAction action) {

	}
	
	@Override
	public void reportShare(DisplayBlock block, ContentItem item, String shareType) {

	}

	@Override
	public void reportComment(DisplayBlock block, ContentItem contentItem) {

	}

	@Override
	public void reportSaveStory(DisplayBlock block, ContentItem contentItem) {
	}

	@Override
	public void reportSaveVideo(DisplayBlock block, ContentItem item, int menuIndex) {
	}

	@Override
	public void reportSavePhoto(DisplayBlock block, ContentItem item,
			MediaItem f, int menuIndex) {

	}
	
	@Override
	public void reportStaticLink(DisplayBlock block, ContentItem item,
			String linkType, DisplayBlock brNewsBlock) {

	}
	
	@Override
	public void reportTappingBreakingNewsBar(DisplayBlock block, ContentItem brNewsItem) {

	}

	@Override
	public void reportTappingPushNotification() {
	}

	@Override
	public void reportSplashAdRequest() {
	}

	@Override
	public void reportInterstitialAdRequest(boolean fromStoryViewer) {
	}

	@Override
	public void reportMenuOpen() {
		
	}
	
	@Override
	public void reportLiveStreamingTapped() {
		
	}
	
	@Override
	public void setHierarchy(DisplayBlock hier) {
		// Clearing first drops blocks that are absent from the new tree, so lookups see only the
		// latest hierarchy.
		displayBlocks.clear();
		fill(hier);
	}
	
	protected DisplayBlock getDisplayBlock(int id) {
		return displayBlocks.get(id);
	}
	
	/**
	 * Linear scan of the index. If several blocks share the module id, the one returned depends on
	 * HashMap order, and null means none matched.
	 */
	protected DisplayBlock getDisplayBlockByPartnerModuleId(int moduleId) {
		for (DisplayBlock block : displayBlocks.values()) {
			if (block.getPartnerModuleId() == moduleId) {
				return block;
			}
		}
		return null;
	}
	
	/**
	 * Only null and the empty string fail; a string of spaces counts as valid.
	 */
	protected static boolean isValid(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * The tablet suite falls back to the phone suite when it is unset. When suite or server is
	 * missing or empty, the tracking fields are left untouched, localeName is cleared so that the
	 * next ensureConfiguration tries again, and false is returned.
	 */
	protected boolean configure() {
		UserPreferences prefs = api.getUserPreferences();
		
		String suite = null, server = null;
		String suitePhone = prefs.getValue("omniture_suite", suite);
		// With neither key set, both values stay null, so the validity check below takes the
		// failure branch.
		String suiteTablet = prefs.getValue("omniture_suite_tablet", suitePhone);
		
		if (VerveUtils.isTablet()) {
			suite = suiteTablet;
		}
		else {
			suite = suitePhone;
		}
		
		server = prefs.getValue("omniture_server", server);

		pubname = prefs.getValue("omniture_pubname", null);
		
		// Recorded before the validity check so ensureConfiguration can detect a later locale or
		// registration change.
		localeName = api.getLocale().getName();
		apiId = api.getApiInfo().getRegistrationId();
		
		if (!isValid(pubname)) {
			pubname = api.getLocale().getName();
		}
		
		boolean ret = true;
		
		if (isValid(suite) && isValid(server)) {
			Logger.logDebug("Omniture session for suite:" + suite + ", server:" + server + ", pubname:" + pubname);
			
			omniture.account = suite;
			omniture.trackingServer = server;
			omniture.trackingServerSecure = server;
			// The API registration id becomes the tracker's visitor id, and with ssl on the same
			// server is used for secure requests.
			omniture.visitorID = apiId;
			omniture.ssl = true;
			omniture.trackOffline = false;
			omniture.offlineThrottleDelay = 1000;
		}
		else {
			Logger.logWarning("No suite or server available; disabling App Measurement");
			localeName = null;
			ret = false;
		}
		
		return ret;
	}
	
	protected boolean ensureConfiguration() {
		boolean ret = true;
		
		// Locale and preferences are checked first because configure and the comparisons below
		// dereference both.
		if (api.getLocale() == null 
				|| api.getUserPreferences() == null) {
			ret = false;
		}
		else if (!isValid(localeName) || !isValid(apiId)) {
			ret = configure();
		}
		else if (!localeName.equals(api.getLocale().getName()) 
				|| !apiId.equals(api.getApiInfo().getRegistrationId())) { 
			
			// Reached when both stored values are set but differ from the API, e.g. localeName is
			// A while the locale is now B; configure then rewrites the tracker fields.
			Logger.logDebug("Reconfiguring Omniture");
			ret = configure();
		}
		// Also true when nothing changed and configure did not run.
		return ret;
	}
}
