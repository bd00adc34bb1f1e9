package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import de.teltedex.caldavmail.domain.contactPhoto
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import java.util.concurrent.CancellationException

/**
 * The photo of the own contact with this address (the local book, then the signed-in account's),
 * or null while loading, without a match or when it cannot be read. Written from its caller in
 * the sharing dialog's contact suggestions.
 */
@Composable
internal fun rememberEventContactPhoto(email: String): ImageBitmap? {
    // Keyed on the address, so a new address restarts the lookup.
    val photo by produceState<ImageBitmap?>(null, email) {
        value = try {
            val session = defaultMorgaCloudSessionStore().load()
            // The local book comes first and the account's book only when a session exists. The
            // first matching contact in that order wins.
            val repositories = listOfNotNull(defaultAddressBookRepository(), session?.let { defaultAddressBookRepository(it.userId) })
            val source = repositories.flatMap { it.contactsForSuggestions() }
                .firstOrNull { contact -> contact.card.contactSearchData().emails.any { it.trim().equals(email.trim(), ignoreCase = true) } }
                ?.card?.contactPhoto()
            source?.let { loadContactPhoto(it) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    return photo
}
