/*
 * Declares the analytics calls the app makes as the user moves through content. Each report method
 * takes the display block and content item involved, plus details such as a media position, share
 * type or menu index. The app builds one handler on create, calls init on it with the content API,
 * and then hands it out through getCAPI.
 */
package com.obrinor.android.managers;

import android.app.Application;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.Verve;

/**
 * Reports what the user views and does to an analytics service.
 */
public interface PageviewHandler {

	/**
	 * Has no constants, so reportVideoPlay can only be given null as its action.
	 */
	enum VideoAction {
	}

	void init(Application app, Verve api);

	void reset();

	void setHierarchy(DisplayBlock hier);

	/**
	 * SettingsManager.CategoryLayoutMode also has no constants, so mode can only be null.
	 */
	void reportPageview(DisplayBlock block, ContentItem item, boolean inLightbox, DisplayBlock brNewsBlock,
			SettingsManager.CategoryLayoutMode mode);

	/**
	 * moduleId and itemId are boxed, so either can be left null.
	 */
	void reportCustomPageview(String pageId, Integer moduleId, Integer itemId);

	void reportMediaThumbsView(DisplayBlock block, ContentItem contentItem);

	void reportMediaView(DisplayBlock block, ContentItem contentItem, MediaItem mediaItem, boolean inLightbox,
			int position, boolean isSwiping);

	void reportVideoPlay(DisplayBlock block, ContentItem item, MediaItem frameContent, boolean inLightbox,
			int position, VideoAction action);

	void reportShare(DisplayBlock block, ContentItem item, String shareType);

	void reportComment(DisplayBlock block, ContentItem contentItem);

	void reportSaveStory(DisplayBlock block, ContentItem contentItem);

	void reportSaveVideo(DisplayBlock block, ContentItem item, int menuIndex);

	void reportSavePhoto(DisplayBlock block, ContentItem item, MediaItem f, int menuIndex);

	void reportStaticLink(DisplayBlock block, ContentItem item, String linkType, DisplayBlock brNewsBlock);

	void reportTappingBreakingNewsBar(DisplayBlock block, ContentItem brNewsItem);

	void reportTappingPushNotification();

	void reportSplashAdRequest();

	void reportInterstitialAdRequest(boolean fromStoryViewer);

	void reportMenuOpen();

	void reportLiveStreamingTapped();
}
