/*
 * Checks the account, detaches the book from the cloud, then clears the dialog state and posts a
 * done status. Finally, it repoints two stored UI choices to the detached book's new key.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.repositoryContactBookKey

// Cloud-Anbindung eines CardDAV-Adressbuchs lösen und gespeicherte Auswahlen auf das abgelöste Buch umstellen.
internal class CardDavDetachAction(
    private val selection: BookSelection,
    private val cloud: MorgaCloudController,
    private val i18n: MorgaI18n,
    private val detaching: MutableState<BookSelection?>,
    private val status: MutableState<String>,
) {
    suspend fun run() {
        checkAccount(cloud, selection)
        val repository = selection.repository
        val book = selection.book
        val detached = repository.detachCardDavFromCloud(book)
        // These are reached only if the detach call returns, so a thrown failure leaves the dialog
        // selection set.
        detaching.value = null
        status.value = i18n.text("contacts.detach_cloud_done")
        // Bevorzugtes und zuletzt angesehenes Adressbuch auf das abgelöste
        // Buch umbiegen, wenn sie noch auf das alte Buch zeigen.
        val preferences = defaultPreferencesStore()
        val newKey = repositoryContactBookKey(repository.scope, detached.id)
        // The scope is appended as hex of its UTF-8 bytes, e.g. scope "ab" gives
        // "last-viewed-contact-book-6162".
        val viewedKey = "last-viewed-contact-book-${repository.scope.encodeToByteArray().toHexString()}"
        // The preferred book moves if it holds either the selection key or the local key for the
        // same book id, while the last-viewed entry moves only on an exact selection-key match.
        val keys = setOf(selection.key, repositoryContactBookKey("local", book.id))
        if (preferences.loadUiValue("preferred-contact-book") in keys) {
            preferences.saveUiValue("preferred-contact-book", newKey)
        }
        if (preferences.loadUiValue(viewedKey) == selection.key) {
            preferences.saveUiValue(viewedKey, newKey)
        }
    }
}
