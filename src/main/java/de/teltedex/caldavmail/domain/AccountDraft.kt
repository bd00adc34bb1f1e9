/*
 * Holds, as one immutable value, everything entered for a mail and calendar account: mail
 * credentials and IMAP/SMTP endpoints, the calendar URL and its own login, sync intervals,
 * signatures, aliases, invitation handling and unread-count display. Only the first eight fields
 * are required; every other field has a default, so callers can change single settings with the
 * generated copy function.
 */
package de.teltedex.caldavmail.domain

/**
 * The three nullable fields keep null apart from every real value, and the three internal fields
 * can only be read or set from within this module.
 */
data class AccountDraft(
    val emailAddress: String,
    val username: String,
    val password: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val calendarUrl: String,
    val calendarUsername: String = "",
    val calendarPassword: String = "",
    val notifyNewMail: Boolean = true,
    val mailSyncIntervalMinutes: Int = DEFAULT_SYNC_INTERVAL_MINUTES,
    val calendarCollections: List<CalendarCollection> = emptyList(),
    val invitationCalendarMode: InvitationCalendarMode = InvitationCalendarMode.ALWAYS_USE_SELECTED,
    val defaultInvitationCalendarUrl: String = "",
    val defaultNewEventCalendarAccountEmail: String = "",
    val defaultNewEventCalendarUrl: String = "",
    val accountId: String = "",
    val displayName: String = "",
    val category: AccountCategory = AccountCategory.MAIL_AND_CALENDAR,
    val provider: AccountProvider = AccountProvider.OTHER,
    val authentication: AccountAuthentication = AccountAuthentication.PASSWORD,
    val signature: String = "",
    val signatureUsage: MailSignatureUsage = MailSignatureUsage(),
    val mailboxOverrides: Map<MailboxRole, String> = emptyMap(),
    val showUnreadInboxIndicator: Boolean? = null,
    val signatureHtml: String = "",
    val imapTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    val smtpTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    val mailAliases: List<MailAlias> = emptyList(),
    val showUnreadInOtherInboxes: Boolean = true,
    val unreadCountTargetAccountKeys: List<String>? = null,
    val calendarSyncIntervalMinutes: Int? = null,
    internal val splitLinkedCalendarOnSave: Boolean = false,
    internal val mailServicesCheckedOnSave: Boolean = false,
    internal val checkedAddressBookOnSave: Pair<String, AddressBookSource>? = null,
)
