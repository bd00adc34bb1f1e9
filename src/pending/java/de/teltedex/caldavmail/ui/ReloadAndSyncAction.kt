/*
 * Captures everything a reload followed by a sync needs, so one UI event can trigger both with a
 * single suspend call. Invoking it first runs reload with the cloud controller, preferences,
 * device book and the screen's many state holders, then runs synchronize with a smaller subset.
 * Both calls get the same local repository, cloud, device, subscription flag and userRepository
 * holder, so any value reload leaves in that holder is what synchronize is handed. The state
 * holders are passed as references, so both calls work on the live screen state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.PreferencesStore

private class ReloadAndSyncAction(
    private val cloud: MorgaCloudController,
    private val preferences: PreferencesStore,
    private val device: DeviceAddressBook,
    private val viewPreference: MutableState<String?>,
    private val userRepository: MutableState<AddressBookRepository?>,
    private val showingDeviceContacts: MutableState<Boolean>,
    private val selected: MutableState<BookSelection?>,
    private val contacts: MutableState<List<AddressBookContact>>,
    private val detail: MutableState<AddressBookContact?>,
    private val contactVariants: MutableState<List<ContactVariant>>,
    private val activeVariantKey: MutableState<String?>,
    private val sourceConflicts: MutableState<List<ContactSourceConflictTarget>>,
    private val books: MutableState<List<BookSelection>>,
    private val conflicts: MutableState<List<CollectionRecord>>,
    private val preferred: MutableState<String?>,
    private val local: AddressBookRepository,
    private val hasSubscription: Boolean,
    private val publishing: DeviceBookPublishing,
    private val i18n: MorgaI18n,
    private val status: MutableState<String?>,
) {
    /**
     * These are sequential suspend calls: synchronize starts only after reload returns, and if
     * reload throws, synchronize is skipped and the exception reaches the caller.
     */
    suspend operator fun invoke() {
        reload(
            cloud = cloud,
            preferences = preferences,
            device = device,
            viewPreference = viewPreference,
            userRepository = userRepository,
            showingDeviceContacts = showingDeviceContacts,
            selected = selected,
            contacts = contacts,
            detail = detail,
            contactVariants = contactVariants,
            activeVariantKey = activeVariantKey,
            sourceConflicts = sourceConflicts,
            books = books,
            conflicts = conflicts,
            preferred = preferred,
            local = local,
            hasSubscription = hasSubscription,
        )
        // The publishing, i18n and status arguments are used only here, not by reload.
        synchronize(
            local = local,
            device = device,
            cloud = cloud,
            hasSubscription = hasSubscription,
            publishing = publishing,
            i18n = i18n,
            userRepository = userRepository,
            status = status,
        )
    }
}
