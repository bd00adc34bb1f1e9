/*
 * Holds one listed mailbox: its full server name, the name to show, unread and total message
 * counts, its MailboxRole, the hierarchy delimiter and whether it can be selected. All fields are
 * final. The constructors store their arguments unchecked, so null names and negative counts pass
 * through as given.
 */
package de.teltedex.caldavmail.protocol;

public final class MailboxInfo {
    private final String fullName;
    private final String displayName;
    private final int unreadCount;
    private final int totalCount;
    private final MailboxRole role;
    private final String hierarchyDelimiter;
    private final boolean selectable;

    /**
     * Shortcut for a selectable mailbox whose delimiter is '/'.
     */
    public MailboxInfo(String fullName, String displayName, int unreadCount, int totalCount, MailboxRole role) {
        this(fullName, displayName, unreadCount, totalCount, role, "/", true);
    }

    public MailboxInfo(
        String fullName,
        String displayName,
        int unreadCount,
        int totalCount,
        MailboxRole role,
        String hierarchyDelimiter,
        boolean selectable
    ) {
        this.fullName = fullName;
        this.displayName = displayName;
        this.unreadCount = unreadCount;
        this.totalCount = totalCount;
        this.role = role;
        this.hierarchyDelimiter = hierarchyDelimiter;
        this.selectable = selectable;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public MailboxRole getRole() {
        return role;
    }

    public String getHierarchyDelimiter() {
        return hierarchyDelimiter;
    }

    public boolean isSelectable() {
        return selectable;
    }
}
