/*
 * Decides whether a saved account draft needs mail background setup.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.supportsMail

/**
 * A null previous draft counts as notifications off.
 */
fun mailBackgroundSetupNeeded(
    previous: AccountDraft?,
    updated: AccountDraft
): Boolean =
    updated.supportsMail() &&
            updated.notifyNewMail &&
            previous?.notifyNewMail != true
