package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.deviceContactBookFailureKeys

// Helpers that turn contact source failures into UI messages and that load
// and sync linked contact origins once the vault is unlocked.
internal fun contactSyncError(
    failure: Exception,
    i18n: MorgaI18n,
): String = when (failure) {
    is DuplicateContactSync -> i18n.text(
        "contacts.carddav_origin_duplicate",
        mapOf("book" to failure.existingBook),
    )
    is ContactSourceUnavailable -> i18n.text("contacts.linked_source_unavailable")
    else -> if (
        failure.message in deviceContactBookFailureKeys ||
        failure.message in setOf(
            "contacts.device_label_ambiguous",
            "contacts.device_bridge_pending",
        )
    ) {
        // For these failures the exception message is itself the i18n key.
        i18n.text(requireNotNull(failure.message))
    } else {
        // Every other failure is turned into text by safeUiError.
        safeUiError(failure)
    }
}

/**
 * Gives the saved user's repository, synchronized first when the vault is unlocked, or null when
 * no session is saved.
 */
internal suspend fun MorgaCloudController.contactOriginsRepository(): AddressBookRepository? {
    // No saved session means no user scope, so null.
    val session = loadSavedSession() ?: return null
    val repository = defaultAddressBookRepository(session.userId)
    // A locked vault still yields the per-user repository, only unsynced.
    if (isVaultUnlocked(session)) {
        synchronizeAddressBooks(repository)
    }
    return repository
}

/**
 * The caller picks the repository here, so its scope is checked against the saved session before
 * any sync.
 */
internal suspend fun MorgaCloudController.syncContactOriginsIfUnlocked(
    repository: AddressBookRepository,
) {
    // Sync only when the saved session's user owns this repository's scope; a repository scoped to
    // another user is left alone.
    val session = loadSavedSession()?.takeIf { it.userId == repository.scope } ?: return
    if (!isVaultUnlocked(session)) return
    synchronizeAddressBooks(repository)
}

/**
 * Throws when the book no longer belongs to the saved account, for example after signing out or
 * switching accounts.
 */
internal suspend fun MorgaCloudController.checkAccount(target: BookSelection) {
    // Local repositories have no account. Otherwise the saved session user must match the
    // repository scope; no saved session fails as well.
    if (target.repository.scope == "local") return
    val current = loadSavedSession()?.userId
    if (current != target.repository.scope) {
        throw IllegalStateException("contacts.exchange_account_changed")
    }
}
