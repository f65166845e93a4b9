/*
 * Stand-in for the content API's client of the maker's content servers, which can't be had here.
 * It serves what the app calls: the locale and the user preferences from its data file
 * content-service.json, and a registration id made when it starts. Registering with a locale
 * changes the locale; setPrefrences replaces the preferences. Every other member throws
 * UnsupportedOperationException.
 */
package com.garrotor.capi;

import android.location.Location;

import com.garrotor.advert.VerveAdApi;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class VerveContentService implements Verve {

    private static class Data {
        String locale;
        Map<String, String> preferences;
    }

    private Locale locale;
    private UserPreferences preferences;
    private final ApiInfo apiInfo = new ApiInfo(UUID.randomUUID().toString());

    public VerveContentService() {
        try (Reader in = new InputStreamReader(
                VerveContentService.class.getResourceAsStream("/content-service.json"), StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(in, Data.class);
            locale = new Locale(data.locale);
            preferences = new UserPreferences(data.preferences);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("content-service.json can't be read", e);
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not served by the content service stand-in");
    }

    @Override
    public ApiInfo getApiInfo() {
        return apiInfo;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void registerWithVerve(Locale locale, RegistrationListener listener) {
        this.locale = locale;
    }

    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public UserPreferences getUserPreferences() {
        return preferences;
    }

    @Override
    public void setPrefrences(UserPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void close() {
        throw unsupported();
    }

    @Override
    public VerveAdApi getAdApi() {
        throw unsupported();
    }

    @Override
    public String getDeviceId() {
        throw unsupported();
    }

    @Override
    public void registerWithVerve(RegistrationListener listener) {
        throw unsupported();
    }

    @Override
    public void getLocales(LocaleListener listener) {
        throw unsupported();
    }

    @Override
    public void getContetHierarchy(HierarchyListener listener) {
        throw unsupported();
    }

    @Override
    public boolean isCachedHierarchyObsolete() {
        throw unsupported();
    }

    @Override
    public void queryLocation(QueryLocationListener listener, double lat, double lng) {
        throw unsupported();
    }

    @Override
    public void queryLocation(QueryLocationListener listener, String query) {
        throw unsupported();
    }

    @Override
    public void getContent(ContentRequest request, ContentListener listener) {
        throw unsupported();
    }

    @Override
    public void save(ContentItem item, boolean saveImages) {
        throw unsupported();
    }

    @Override
    public void unsave(ContentItem item, boolean unsaveImages) {
        throw unsupported();
    }

    @Override
    public void getFullImagePath(MediaListener listener, String id, int screenWidth, int screenHeight) {
        throw unsupported();
    }

    @Override
    public void search(SearchRequest searchRequest, SearchListener listener) {
        throw unsupported();
    }

    @Override
    public void flushPageviews() {
        throw unsupported();
    }

    @Override
    public void isMediaSaved(IsMediaSavedListener listener, String id) {
        throw unsupported();
    }

    @Override
    public void setLocation(Location location) {
        throw unsupported();
    }

    @Override
    public void getLiveStreamingItem(LiveStreamingItemListener listener, Locale selectedLocale) {
        throw unsupported();
    }

    @Override
    public void getMedia(MediaListener listener, boolean asynchronous) {
        throw unsupported();
    }

    @Override
    public void saveMedia(MediaItem mediaItem, int cornerRadius, int frame, int inset, int highlightColor) {
        throw unsupported();
    }

    @Override
    public void unsaveMedia(MediaItem mediaItem) {
        throw unsupported();
    }

    @Override
    public void reportCustomView(String content, Integer trueButton, Integer displayBlock) {
        throw unsupported();
    }

    @Override
    public void reportContentListing(DisplayBlock displayBlock) {
        throw unsupported();
    }

    @Override
    public void reportContentView(DisplayBlock displayBlock, ContentItem selectedItem) {
        throw unsupported();
    }

    @Override
    public void reportMediaView(ContentItem contentItem, MediaItem medieItem) {
        throw unsupported();
    }

    @Override
    public void contentLookup(ContentLookupRequest request, ContentLookupListener listener) {
        throw unsupported();
    }

    @Override
    public void reset() {
        throw unsupported();
    }

    @Override
    public void setCapiStatusListener(CapiStatusListener listener) {
        throw unsupported();
    }

    @Override
    public CapiStatusListener getCapiStatusListener() {
        throw unsupported();
    }
}
