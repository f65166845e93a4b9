package com.garrotor.capi;

import android.location.Location;

import com.garrotor.advert.VerveAdApi;

/**
 * The interface used  to access the API.
 */
public interface Verve
{
    /**
     * Close the database and disconnect.
     */
    void close();


    /**
     * Get the ad API
     *
     * @return VerveAdApi The ad API instance
     */
    VerveAdApi getAdApi();

    /**
     * Get the device id
     *
     * @return String The device id string used by CAPI
     */
    String getDeviceId();
    
    /**
     * Get the API metadata information
     *
     * @return ApiInfo The CAPIs metadata information
     */
    ApiInfo getApiInfo();

    /**
     * Register with the Verve servers asynchronously.
     * @param listener a callback for status on submitting the registration.
     */
    void registerWithVerve(RegistrationListener listener);

    /**
     * Register with the Verve servers asynchronously.
     * @param locale a starting locale for the content.
     * @param listener a callback for status on submitting the registration.
     */
    void registerWithVerve(Locale locale, RegistrationListener listener);

    /**
     * Get the status of the registration
     *
     * @return boolean True if the user is registered, false otherwise
     */
    boolean isRegistered();

    /**
     * Get the current locale that content will be requested from.
     * @return the current locale
     */
    Locale getLocale();

    /**
     * Get the available locales that content can be requested from.
     * @param listener the listener to call with the results
     */
    void getLocales(LocaleListener listener);

    /**
     * Get the content hierarchy for the app.
     * @param listener the listener for the results
     */
    void getContetHierarchy(HierarchyListener listener);

    /**
     * Find out if the most recently cached hierarchy is obsolete.
     *
     * @return true if the cached hierarchy is obsolete
     */
    boolean isCachedHierarchyObsolete();

    /**
     * Query a location by its coordinates.
     *
     * @param listener the listener for the results
     * @param lat the latitude
     * @param lng the longitude
     */
    
    void queryLocation(QueryLocationListener listener, double lat,
            double lng);

    /**
     * Query a location by a text query.
     *
     * @param listener the listener for the results
     * @param query the location query
     */
    void queryLocation(QueryLocationListener listener, String query);

    /**
     * Get content based on the specified request.
     * @param request the request that stipulates what content is desired
     * @param listener the listener to call on success or failure
     */
    void getContent(ContentRequest request, ContentListener listener);

    /**
     * Save the item specified.
     * @param item the item to save
     * @param saveImages if true, the images for the block are also cached
     */
    void save(ContentItem item, boolean saveImages);

    /**
     * Unsave an item.
     * @param item the item to unsave
     * @param unsaveImages if true, the images associated with saved image block are also unsaved
     */
    void unsave(ContentItem item, boolean unsaveImages);

    /**
     * Returns the version of the media file that is optimized for the specified
     * screen dimensions.
     * @param listener the listener for the request
     * @param id is the id of an image returned from Verve (eg "10060736")
     * @param screenWidth is pixel width of screen (eg 1280)
     * @param screenHeight is pixel height of screen (eg 800)
     */
    void getFullImagePath(MediaListener listener, String id, int screenWidth, int screenHeight);

    /**
     * Search for content based on the criteria given in the SearchRequest.
     * @param searchRequest the search to perform
     * @param listener the listener to call on success or failure
     */
    void search(SearchRequest searchRequest, SearchListener listener);

    /**
     * Flushes any pending displays and item clicks to the server. Block
     * displays and item clicks are batch up to minimize overhead on the mobile
     * device.
     */
    void flushPageviews();

    /**
     * Get the user preferences object. Use that object to set the gender and age
     * @return the current set of user preferences
     */
    UserPreferences getUserPreferences();

    /**
     * Set the preferences to use for the user
     * @param preferences the preferences to use for the user
     */
    void setPrefrences(UserPreferences preferences);

    /**
     * Checks to see if a media id is cached. 
     * @param listener
     * @param id
     */
    void isMediaSaved(IsMediaSavedListener listener, String id);

    /**
     * Use the given location as the device's location.
     * NOTE: This does NOT actually set the device's location.
     * 
     * @param location
     *            The current device's location.
     */
    void setLocation(Location location);

    /**
     * Get a live streamning item for the current user and determine its url.
     * @param listener to get the url that is live streaming at the current time
     */
    void getLiveStreamingItem(LiveStreamingItemListener listener, Locale selectedLocale);

    /**
     * Get media and report the results to the listener.
     * 
     * @param listener
     * @param asynchronous
     */
    void getMedia(MediaListener listener, boolean asynchronous);
    
    /**
     * Save the specified media item into the application 
     * @param mediaItem
     * @param cornerRadius
     * @param frame
     * @param inset
     * @param highlightColor
     */
    void saveMedia(MediaItem mediaItem, int cornerRadius, int frame, int inset, int highlightColor);
    
    /**
     * Unsave the specified media item from the application 
     * @param mediaItem
     */
    void unsaveMedia(MediaItem mediaItem);
    
    /**
     * Reports a view of a customized content block.
     *
     * @param trueButton
     * @param displayBlock
     */
    void reportCustomView(String content, Integer trueButton,
        Integer displayBlock);

    /**
     * Reports a content listing of a particular area.
     * 
     * NOTE displayBlock is NOT submitted for counts, but is analytical data.
     * 
     * @param displayBlock
     */
    void reportContentListing(DisplayBlock displayBlock);

    /**
     * Reports a view of a content item.
     * 
     * NOTE displayBlock is NOT submitted for counts, but is analytical data.
     * 
     * @param displayBlock
     * @param selectedItem
     */
    void reportContentView(DisplayBlock displayBlock, ContentItem selectedItem);

    /**
     * Reports a view of an media item.  By definition, a viewing is counted only
     * if the media is shown for a period of time.
     * 
     * NOTE displayBlock is NOT submitted for counts, but is analytical data.
     * 
     * @param contentItem
     * @param mediaItem
     */
    void reportMediaView(ContentItem contentItem, MediaItem mediaItem);

    /**
     * Looks up content described by the request; the method returns nothing, so the outcome
     * reaches the caller only through the listener, as with the other listener-based calls here.
     */
    void contentLookup (ContentLookupRequest request,
        ContentLookupListener listener);

    /**
     * Takes no arguments and returns nothing, so callers learn of no outcome from this call
     * itself.
     */
    void reset();

    /**
     * Sets the listener that receives status callbacks; getCapiStatusListener reads the same
     * setting back.
     */
    void setCapiStatusListener (CapiStatusListener listener);

    /**
     * Returns the status listener last supplied through setCapiStatusListener.
     */
    CapiStatusListener getCapiStatusListener ();
}
