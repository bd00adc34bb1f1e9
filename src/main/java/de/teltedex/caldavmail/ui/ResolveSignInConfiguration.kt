/*
 * Loads the saved Google Mail credentials for an account draft and passes them to
 * GoogleMailDesktopConfiguration.resolve, along with the bundled configuration.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.GoogleMailCredentialStore
import de.teltedex.caldavmail.domain.GoogleMailDesktopConfiguration
import de.teltedex.caldavmail.domain.accountKey

/**
 * The bundled configuration is passed as a function reference, so resolve decides whether to use
 * it; the result may be null.
 */
internal suspend fun resolveSignInConfiguration(
    store: GoogleMailCredentialStore,
    account: AccountDraft,
): GoogleMailDesktopConfiguration? =
    GoogleMailDesktopConfiguration.resolve(
        store.load(account.accountKey()),
        GoogleMailDesktopConfiguration::bundled,
    )
