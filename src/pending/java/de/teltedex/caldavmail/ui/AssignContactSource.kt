package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.hasExternalAccount

/**
 * Validates the target before doing anything, so an invalid pair never sets either state. Only one
 * of the two states is set per call; the caller reacts to whichever changes.
 */
internal suspend fun assignContactSource(
    source: ContactSourceChoice,
    target: BookSelection,
    cloud: MorgaCloudController?,
    directChoices: List<ContactSourceChoice>,
    allBooks: List<BookSelection>,
    device: DeviceAddressBook?,
    migration: MutableState<MigrationChoice?>,
    migrationOrigin: MutableState<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>
) {
    verifyMigrationTarget(allBooks, cloud, device, source, target)
    val resolved = sourceAssignment(allBooks, source)
    val choice = MigrationChoice(source, target, resolved)
    // A direct CardDAV source, or one with no external account, needs no origin mapping, so the
    // choice is stored at once.
    if (source.direct != null || !source.source.hasExternalAccount) {
        migration.value = choice; return
    }
    val targetRepository = cloud.contactOriginsRepository() ?: target.repository
    val assigned = targetRepository.contactCardDavOrigin(source.deviceKey, source.key)
    // An origin already recorded for this contact skips the origin prompt.
    if (assigned != null) {
        migration.value = choice; return
    }
    // Direct choices must carry a book with a source URL; requireNotNull throws otherwise.
    // Duplicates by collection are dropped, keeping the first, so repository origins win.
    val targetOrigins = targetRepository.directCardDavOrigins() +
        directChoices.map { choiceForOrigin ->
            val direct = requireNotNull(choiceForOrigin.direct)
            val entryPoint = requireNotNull(direct.book.source)
            ContactCardDavOrigin(
                cardDavCollectionIdentity(entryPoint.url),
                direct.book.name,
            )
        }
    migrationOrigin.value = choice to targetOrigins.distinctBy { it.collection }
}
