/*
 * Defines the contract a platform contact store implements, plus shared rules for judging,
 * matching, keying and importing device contacts. Many interface members have defaults that report
 * no support: permission checks and transfer removal return false, optional writes return null,
 * and book review, book deletion and mail-contact adding throw ContactSourceUnavailable, so an
 * implementation overrides only what it supports. The source extensions decide which sources can
 * be linked or take mail contacts. sameContact and contactMatchKeys compare cards, and
 * deviceContactCard turns a raw exported vCard into a validated VCardDocument that has a UID and a
 * display name.
 */
package de.teltedex.caldavmail.domain



interface DeviceAddressBook {
    fun hasLinkedReadPermission(): Boolean = false
    fun hasLinkedWritePermission(): Boolean = false
    suspend fun requestPermission(): Boolean
    suspend fun linkDeviceKey(): String? = null
    suspend fun contacts(search: String): List<DeviceAddressContact>
    suspend fun linkedSourceContacts(source: DeviceContactSource): List<DeviceAddressContact> =
        deviceTransferEntries(contacts(""), source.key)
    suspend fun writableSources(): List<DeviceContactSource>
    suspend fun managementSources(): List<DeviceContactSource> = writableSources()
    suspend fun reviewBookContactDeletion(source: DeviceContactSource): DeviceContactBookDeletionReview {
        throw ContactSourceUnavailable()
    }

    suspend fun deleteBookContacts(review: DeviceContactBookDeletionReview) {
        throw ContactSourceUnavailable()
    }

    suspend fun isLinkedSourceAvailable(source: DeviceContactSource): Boolean =
        writableSources().any { it.key == source.key && it.isSim == source.isSim && it.canLink }
    suspend fun card(contact: DeviceAddressContact): VCardDocument
    suspend fun linkedCard(contact: DeviceAddressContact): VCardDocument = card(contact)

    suspend fun updateSimContact(
        contact: DeviceAddressContact,
        name: String,
        phone: String,
    )

    suspend fun saveContact(
        contact: DeviceAddressContact?,
        source: DeviceContactSource,
        before: VCardDocument?,
        card: VCardDocument,
    )

    suspend fun addMailContact(source: DeviceContactSource, name: String, email: String): Boolean {
        throw ContactSourceUnavailable()
    }

    suspend fun requestTransferWritePermission(): Boolean = false
    suspend fun createTransferContact(source: DeviceContactSource, card: VCardDocument): VCardDocument? =
        null

    suspend fun writeLinkedContact(
        contact: DeviceAddressContact,
        source: DeviceContactSource,
        before: VCardDocument,
        card: VCardDocument,
    ): VCardDocument? = null

    suspend fun createLinkedContact(
        source: DeviceContactSource,
        card: VCardDocument,
    ): Pair<DeviceAddressContact, VCardDocument>? = null

    suspend fun prepareContactMove(contact: DeviceAddressContact): DeviceContactMoveSnapshot? {
        // Only writable single-source SIM contacts with a snapshot key get a snapshot, and their
        // card is read at this point, before any removal.
        if (!contact.canMoveFromSim()) return null
        return DeviceContactMoveSnapshot(card(contact))
    }

    suspend fun removeTransferredContact(
        contact: DeviceAddressContact,
        snapshot: DeviceContactMoveSnapshot,
    ): Boolean = false
}

const val PreferredContactBookKey = "preferred-contact-book"
const val ProprietaryContactSourcesKey = "android-proprietary-contact-sources"

/**
 * Linking needs a creatable source that is not a DAV-type source and whose first decoded key field
 * is not a published contact type; a decode failure counts as not published. A SIM source also
 * needs a key of the form sim:N with N above zero, so sim:1 passes while sim:0 and sim:x fail.
 */
val DeviceContactSource.canLink: Boolean
    get() = canCreate &&
        !isDavDeviceContactSource &&
        !runCatching { isMorgaPublishedContactType(CollectionFields.decode(key).firstOrNull().orEmpty()) }
            .getOrDefault(false) &&
        (!isSim || key.startsWith("sim:") && key.removePrefix("sim:").toIntOrNull()?.let { it > 0 } == true)

val DeviceContactSource.isDavDeviceContactSource: Boolean
    get() = runCatching {
        isMorgaDavContactType(CollectionFields.decode(key).firstOrNull().orEmpty())
    }.getOrDefault(false)

fun DeviceContactSource.acceptsMailContact(): Boolean =
    canCreate && !isSim

fun repositoryContactBookKey(scope: String, id: String): String =
    CollectionFields.encode("book", scope, id)

/**
 * Accepts the key built for the given scope, or the key for the same id in the local scope.
 */
fun matchesContactBookPreference(key: String?, scope: String, id: String): Boolean =
    key == repositoryContactBookKey(scope, id) ||
        key == repositoryContactBookKey("local", id)

fun deviceContactBookKey(key: String): String =
    CollectionFields.encode("device", key)

/**
 * A shared non-blank UID decides at once. Otherwise at least one normalized email or phone of five
 * or more digits must match. Names then decide: structured N names when both cards have one, else
 * normalized display names that must be non-blank and equal.
 */
fun sameContact(first: VCardDocument, second: VCardDocument): Boolean {
    if (first.uid.isNotBlank() && first.uid == second.uid) return true
    val emails = second.values("EMAIL").map(::normalizedContactIdentityText).filter(String::isNotBlank).toSet()
    val matchingEmail = first.values("EMAIL").any { value ->
        val normalized = normalizedContactIdentityText(value)
        normalized.isNotBlank() && normalized in emails
    }
    val phones = second.values("TEL").mapNotNull(::contactIdentityPhone).toSet()
    val matchingPhone = first.values("TEL").any { value ->
        contactIdentityPhone(value)?.let(phones::contains) ?: false
    }
    if (!matchingEmail && !matchingPhone) return false
    val firstName = first.structuredContactIdentityName()
    val secondName = second.structuredContactIdentityName()
    return when {
        firstName != null && secondName != null -> firstName == secondName
        else -> normalizedContactIdentityText(first.displayName).let { value ->
            value.isNotBlank() && value == normalizedContactIdentityText(second.displayName)
        }
    }
}

private fun normalizedContactIdentityText(value: String): String =
    value.map { character -> if (character.isWhitespace()) ' ' else character }
        .joinToString("")
        .trim()
        .replace(Regex(" +"), " ")
        .lowercase()

private fun contactIdentityPhone(value: String): String? =
    value.filter(Char::isDigit).takeIf { it.length >= 5 }

private fun VCardDocument.structuredContactIdentityName(): List<List<String>>? {
    // Returns null unless exactly one N field exists.
    val field = contactFields().singleOrNull { it.kind == VCardContactFieldKind.N } ?: return null
    val components = field.values
        .map { components -> components.map(::normalizedContactIdentityText).filter(String::isNotBlank) }
        .dropLastWhile { it.isEmpty() }
    // A value is required in one of the first two components; otherwise null sends sameContact to
    // the display-name comparison.
    return components.takeIf { it.take(2).any(List<String>::isNotEmpty) }
}

/**
 * Builds lookup keys: one for the UID, one per trimmed and lowercased email, and one per phone of
 * five or more digits paired with the lowercased display name. The same number under two different
 * names therefore gives two different keys.
 */
fun VCardDocument.contactMatchKeys(): Set<String> = buildSet {
    if (uid.isNotBlank()) add(CollectionFields.encode("uid", uid))
    values("EMAIL").map { it.trim().lowercase() }.filter(String::isNotBlank).forEach { email ->
        add(CollectionFields.encode("email", email))
    }
    val name = displayName.trim().lowercase()
    values("TEL").mapNotNull { value -> value.filter(Char::isDigit).takeIf { it.length >= 5 } }
        .forEach { digits -> add(CollectionFields.encode("phone", name, digits)) }
}

fun decodeProprietaryContactSources(value: String?): Set<ProprietaryContactSource> {
    // Splits the comma-separated setting into ids and keeps the enum entries whose settingId
    // appears among them, in declaration order.
    val ids = value.orEmpty().split(',')
    return ProprietaryContactSource.entries.filterTo(linkedSetOf()) { it.settingId in ids }
}

fun proprietaryContactSource(type: String, name: String): ProprietaryContactSource? {
    // Type and name are trimmed and lowercased; the name is consulted only when the account type
    // is blank.
    val accountType = type.trim().lowercase()
    val accountName = name.trim().lowercase()
    return when {
        accountType == "com.whatsapp" || accountType.startsWith("com.whatsapp.") ->
            ProprietaryContactSource.WHATSAPP
        accountType.isBlank() && accountName in setOf("whatsapp", "whatsapp business") ->
            ProprietaryContactSource.WHATSAPP
        accountType == "org.thoughtcrime.securesms" ||
            accountType.startsWith("org.thoughtcrime.securesms.") ||
            accountType.isBlank() && accountName == "signal" ->
            ProprietaryContactSource.SIGNAL
        accountType == "com.google.android.apps.tachyon" ||
            accountType.startsWith("com.google.android.apps.tachyon.") ||
            accountType.isBlank() && accountName in setOf("meet", "google meet", "google duo") ->
            ProprietaryContactSource.MEET
        else -> null
    }
}

/**
 * Maps the two listed SIM mirror account names to slots 1 and 2; any other name yields null.
 */
fun androidSimMirrorSlot(accountName: String): Int? =
    when (accountName.trim().lowercase()) {
        "primary.sim.account_name" -> 1
        "secondary.sim.account_name" -> 2
        else -> null
    }

fun deviceTransferEntries(
    contacts: List<DeviceAddressContact>,
    sourceKey: String,
): List<DeviceAddressContact> =
    contacts.flatMap { contact ->
        contact.versions.ifEmpty { listOf(contact) }
            .filter { it.sources.singleOrNull()?.key == sourceKey && it.publishedBookId == null }
            .map { it.copy(name = it.name.ifBlank { contact.name }) }
    }.distinctBy(DeviceAddressContact::lookupKey)

fun DeviceAddressContact.canMoveFromSim(): Boolean =
    writable && snapshotKey != null && sources.singleOrNull()?.isSim == true

fun DeviceAddressContact.canMoveFromDevice(): Boolean =
    canMoveFromSim() ||
        writable && rawId != null && publishedBookId == null && sources.singleOrNull()?.canCreate == true

/**
 * Only books without a source, not read-only for publication and not the collected mail addresses
 * book qualify.
 */
fun AddressBook.canPublishToAndroid(): Boolean =
    source == null && !readOnlyPublication && id != "collected-mail-addresses"

fun deviceContactCard(
    vcard: String,
    contact: DeviceAddressContact,
    deviceScope: String?,
): VCardDocument {
    // Strips a leading byte-order mark, converts all line endings to CRLF and drops trailing
    // newlines, so the final line must be END:VCARD.
    val normalized = vcard.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        .trimEnd('\n').replace("\n", "\r\n")
    val original = VCardDocument(normalized)
    // This is the index just after the last newline, which is the start of the final line;
    // single-line input gives 0.
    val cardEnd = normalized.lastIndexOf('\n') + 1
    if (!normalized.substring(cardEnd).equals("END:VCARD", ignoreCase = true)) {
        throw IllegalArgumentException("Ungültiger Android-Kontakt.")
    }
    val withUid = if (original.properties.any { it.name == "UID" }) {
        original
    } else {
        // A missing UID is inserted just before END:VCARD. It is derived from the scoped lookup
        // key when a device scope exists, else from the whole normalized text.
        val stableReference = deviceScope?.let {
            CollectionFields.encode("android-contact", it, contact.lookupKey)
        } ?: normalized
        VCardDocument(
            normalized.substring(0, cardEnd) +
                "UID:" + importedVCardUid(stableReference) + "\r\n" +
                normalized.substring(cardEnd) + "\r\n",
        )
    }
    // A display name is only derived when the card has no usable FN.
    val card = if (withUid.values("FN").firstOrNull().isNullOrBlank()) {
        // Fallback order is the device contact name, then the card's display name, the first email
        // and the first phone; if none is available, error throws.
        withUid.withDisplayName(
            contact.name.takeIf(String::isNotBlank)
                ?: withUid.displayName.takeIf(String::isNotBlank)
                ?: withUid.values("EMAIL").firstOrNull().orEmpty().takeIf(String::isNotBlank)
                ?: withUid.values("TEL").firstOrNull().orEmpty().takeIf(String::isNotBlank)
                ?: error("Android-Kontakt hat keinen Namen und keine Kontaktadresse."),
        )
    } else {
        withUid
    }
    // validate() runs last, on whichever card was chosen.
    return card.validate()
}
