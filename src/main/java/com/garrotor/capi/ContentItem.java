/*
 * Immutable value object for one content item, with title, creator and external id set once in the
 * constructor and read through getters.
 */
package com.garrotor.capi;

/**
 * A content item, such as a story.
 */
public class ContentItem {
    private final String title;
    private final String creator;
    private final String externalId;

    public ContentItem(String title, String creator, String externalId) {
        this.title = title;
        this.creator = creator;
        this.externalId = externalId;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public String getExternalId() {
        return externalId;
    }
}
