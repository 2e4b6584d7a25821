/*
 * Holds one channel entry as Main builds it from the media list JSON; every field except sortOrder
 * is final and set by the constructor. Main fills the optional fields with "" when the JSON lacks
 * them, so only id, name and url must come from the server.
 */
package app.list.adapter;

/**
 * One TV or radio channel. categories is '|'-separated, headers is JSON object text or "".
 */
public class MediaItem {
    private final String id;
    private final String name;
    private final String logoUrl;
    private final String description;
    private final String categories;
    private final String url;
    private final String type;
    /**
     * This is the format NotificationHelper.startPlayback parses; text that is not a valid JSON
     * object is ignored there and playback still goes ahead.
     */
    private final String headers;
    private final String userAgent;
    /**
     * The only mutable field; it stays 0 until setSortOrder is called, so unsorted items all have
     * the same value.
     */
    private int sortOrder;

    public MediaItem(String id, String name, String logoUrl, String description, String categories, String url, String type, String headers, String userAgent) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.description = description;
        this.categories = categories;
        this.url = url;
        this.type = type;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getCategories() {
        return categories;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
