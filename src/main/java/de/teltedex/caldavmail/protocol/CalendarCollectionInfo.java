/*
 * Immutable description of one calendar collection: its URL, display name, whether it can be
 * written, and a resource id. The public constructors default writable to true and the resource id
 * to an empty string, so only code in this package can set a non-empty id.
 */
package de.teltedex.caldavmail.protocol;

public final class CalendarCollectionInfo {
    private final String url;
    private final String displayName;
    private final boolean writable;
    private final String resourceId;

    public CalendarCollectionInfo(String url, String displayName) {
        this(url, displayName, true);
    }

    public CalendarCollectionInfo(String url, String displayName, boolean writable) {
        this(url, displayName, writable, "");
    }

    CalendarCollectionInfo(String url, String displayName, boolean writable, String resourceId) {
        this.url = url;
        this.displayName = displayName;
        this.writable = writable;
        this.resourceId = resourceId;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isWritable() {
        return writable;
    }

    String getResourceId() {
        return resourceId;
    }
}
