/*
 * Builds contact suggestions from vCard contacts in the local address book, plus the signed-in
 * user's address book when a session is stored, and from device-provider matches. Both search and
 * planningTimeZones reload these contacts on every call. search passes everything to
 * rankContactSuggestions, which calls consider once per email to filter and rank it, then sorts
 * the results, removes duplicate emails and caps the count.
 */
package de.teltedex.caldavmail.domain

/**
 * Merges Morga Cloud and on-device contacts into one local search.
 */
fun defaultContactSuggestionGateway(): ContactSuggestionGateway = object : ContactSuggestionGateway {
    private val device = platformContactSuggestionGateway()
    // Permission counts as granted without asking the device when the user's own address books
    // already hold contacts.
    override suspend fun requestPermission(): Boolean =
        ownContacts().isNotEmpty() || device.requestPermission()

    override suspend fun search(query: String, limit: Int): List<ContactSuggestion> {
        // Queries with fewer than two non-space characters return nothing before any address book
        // is loaded.
        if (query.trim().length < 2) return emptyList()
        // Own address books and the device provider are ranked together.
        return rankContactSuggestions(
            query,
            ownContacts(),
            device.search(query, 20),
            limit,
            defaultPreferencesStore().loadContactNameDisplay(),
        )
    }

    override suspend fun planningTimeZones(emailAddresses: List<String>): Map<String, List<ContactPlanningTimeZone>> =
        if (emailAddresses.all { it.isBlank() }) emptyMap() else contactPlanningTimeZones(ownContacts(), emailAddresses)

    private suspend fun ownContacts(): List<AddressBookContact> {
        val session = defaultMorgaCloudSessionStore().load()
        // The unscoped repository is always included, and a per-user repository is added only when
        // a session exists.
        val repositories = listOfNotNull(
            defaultAddressBookRepository(),
            session?.let { defaultAddressBookRepository(it.userId) },
        )
        return repositories.flatMap { repository ->
            repository.contactsForSuggestions()
        }
    }
}

/** Whitespace-separated, non-blank tokens of the query. */
fun contactSearchTerms(query: String): List<String> =
    query.trim()
        .split(contactSearchWhitespace)
        .filter(String::isNotBlank)

/** Deduplicates, searches, and ranks contacts from every configured source. */
fun rankContactSuggestions(
    query: String,
    contacts: List<AddressBookContact>,
    deviceContacts: List<ContactSuggestion>,
    limit: Int,
    display: ContactNameDisplay = ContactNameDisplay(),
): List<ContactSuggestion> {
    val terms = contactSearchTerms(query).map { it.lowercase() }
    val phrase = terms.joinToString(" ")
    // A blank query produces an empty phrase and returns here.
    if (phrase.length < 2) return emptyList()

    val ranked = mutableListOf<Pair<ContactSuggestion, Int>>()

    contacts.forEach { contact ->
        val data = contact.card.contactSearchData()
        val name = contact.card.contactDisplayName(display)
        // These names are the search display name, the formatted name and every name variant, all
        // trimmed and lowercased, and consider matches terms against them.
        val names = (
            listOf(data.displayName, name) +
                data.names
            ).map { it.trim().lowercase() }
        // Each email of a contact becomes a separate candidate under the same name.
        data.emails.forEach { email ->
            consider(
                terms = terms,
                phrase = phrase,
                ranked = ranked,
                name = name,
                rawEmail = email,
                names = names,
            )
        }
    }

    deviceContacts.forEach { contact ->
        consider(
            terms = terms,
            phrase = phrase,
            ranked = ranked,
            name = contact.displayName,
            rawEmail = contact.emailAddress,
            names = listOf(contact.displayName.trim().lowercase()),
        )
    }

    // Results are sorted by rank, then named entries before blank names, then alphabetically.
    // distinctBy keeps the first match, so the best-ranked copy of each email survives. A limit of
    // 0 becomes 1 and a limit of 50 becomes 20.
    return ranked
        .sortedWith(
            compareBy<Pair<ContactSuggestion, Int>> { it.second }
                .thenBy { it.first.displayName.isBlank() }
                .thenBy { it.first.displayName.lowercase() },
        )
        .distinctBy { it.first.emailAddress.lowercase() }
        .take(limit.coerceIn(1, 20))
        .map { it.first }
}

private fun consider(
    terms: List<String>,
    phrase: String,
    ranked: MutableList<Pair<ContactSuggestion, Int>>,
    name: String,
    rawEmail: String,
    names: List<String>,
) {
    val email = rawEmail.trim()
    if (email.isBlank()) return
    val lowerEmail = email.lowercase()
    // Every term must appear in the email or in some name, so "ann smi" matches Ann Smith and "ann
    // x" does not.
    if (terms.any { term -> term !in lowerEmail && names.none { term in it } }) return
    val rank = when {
        lowerEmail == phrase -> 0
        phrase in names -> 1
        lowerEmail.startsWith(phrase) || names.any { it.startsWith(phrase) } -> 2
        else -> 3
    }
    ranked += ContactSuggestion(name, email) to rank
}

private val contactSearchWhitespace = Regex("\\s+")
