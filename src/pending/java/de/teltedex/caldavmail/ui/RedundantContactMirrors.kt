/*
 * Loads contact mirrors into a Compose produced state, or an empty list when permission is not
 * granted. Sources come from the writable list and from every contact. They are passed with the
 * hidden mirror urls and repositories to contactMirrors.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope

import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.hiddenDavMirrors

private suspend fun ProduceStateScope<List<DavMirror>>.loadContactMirrors(
    granted: Boolean,
    provider: DeviceAddressBook,
) {
    if (!granted) {
        value = emptyList()
        return
    }
    val morgaSession = defaultMorgaCloudSessionStore().load()
    val morgaOwner = morgaSession?.userId
    // With no session or no user id, the owner-specific repository is left out.
    val morgaMirrorRepositories = listOfNotNull(
        defaultAddressBookRepository(),
        morgaOwner
            ?.let(::defaultAddressBookRepository),
    )
    val writableSources = provider.writableSources()
    val contacts = provider.contacts("")
    // distinctBy keeps the first source per key, so writable sources win over copies found on
    // contacts.
    val sources = (writableSources + contacts.flatMap { contact -> contact.sources })
        .distinctBy { source -> source.key }
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    value = contactMirrors(
        provider = provider,
        sources = sources,
        morgaMirrorRepositories = morgaMirrorRepositories,
        hiddenMirrorUrls = hidden,
        defaultSignedIn = true,
    )
}
