package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

// Syncs the target book; requires a saved session for the book's account with an unlocked vault.
private suspend fun syncTarget(cloud: MorgaCloudController, target: BookSelection) {
    checkAccount(cloud, target)
    // A missing session fails this check, since null never equals true.
    check(
        cloud.loadSavedSession()?.let { session ->
            session.userId == target.repository.scope && cloud.isVaultUnlocked(session)
        } == true,
    ) { "contacts.login_needed" }
    cloud.synchronizeAddressBooks(target.repository)
}

// Removes the contact source link; synchronized books are synced before and after the removal.
internal suspend fun unlink(cloud: MorgaCloudController, assignment: SourceAssignment) {
    checkAccount(cloud, assignment.target)
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    // A false result throws before the second sync runs.
    check(assignment.target.repository.removeContactSourceLink(assignment.link)) {
        "contacts.migration_source_changed"
    }
    // For synchronized books, the confirmation below is read only after this second sync.
    if (assignment.target.book.synchronized) syncTarget(cloud, assignment.target)
    check(
        assignment.target.repository.contactSourceRemovalConfirmed(assignment.link),
    ) { "contacts.migration_source_changed" }
}
