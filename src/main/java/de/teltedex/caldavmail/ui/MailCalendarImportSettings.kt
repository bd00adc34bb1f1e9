/*
 * Bundles what the mail calendar import needs: candidate accounts and calendars, an optional
 * preselection, and whether selection and CalDAV import are permitted.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft

internal data class MailCalendarImportSettings(
    val accounts: List<AccountDraft>,
    val calendars: List<AccountCalendarOption>,
    val initialCalendarId: String?,
    val allowSelection: Boolean,
    val allowedSourceIds: Set<String>?,
    val allowCalDavImport: Boolean,
)
