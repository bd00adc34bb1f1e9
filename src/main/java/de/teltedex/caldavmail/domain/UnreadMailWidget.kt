package de.teltedex.caldavmail.domain

/** The desktop has no home-screen unread-mail widget, so a change leaves nothing to refresh. */
internal fun refreshUnreadMailWidget() = Unit

/** A mail account counts toward the unread widget unless its unread inbox indicator is switched off. */
internal fun AccountDraft.countsInUnreadMailWidget(): Boolean = supportsMail() && showUnreadInboxIndicator != false
