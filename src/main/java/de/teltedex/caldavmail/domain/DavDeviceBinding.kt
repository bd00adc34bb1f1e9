/*
 * Holds one DAV device binding as an immutable record and converts it to and from a single
 * versioned text field. validate checks the rules that span fields: size caps, unique keys, which
 * payloads fit the source kind, and what each phase needs. encode validates first, chooses a
 * format tag from the contents and appends a trailing field where that tag needs one. decode reads
 * the tag, checks the field count, rebuilds the binding, checks that the tag fits the contents and
 * validates again. The tag choice in encode and the size table in decode must change together.
 */
package de.teltedex.caldavmail.domain

/**
 * Defaults describe a new binding: phase PREPARING, generation 1, revision 0 and no provider.
 * nativeAccountName defaults to a fixed prefix plus the id, which is the same name decode derives
 * for v1 records.
 */
data class DavDeviceBinding(
    val id: String,
    val source: DavDeviceSource,
    val direction: DavDeviceDirection,
    val phase: DavDevicePhase = DavDevicePhase.PREPARING,
    val generation: Long = 1L,
    val revision: Long = 0L,
    val provider: DavDeviceProvider? = null,
    val initialSeedComplete: Boolean = false,
    val pendingDirection: DavDeviceDirection? = null,
    val stopAction: DavDeviceStopAction? = null,
    val inventoryRevision: String = "",
    val mappings: List<DavDeviceMapping> = emptyList(),
    val operations: List<DavDeviceOperation> = emptyList(),
    val errorKey: String = "",
    val nativeAccountName: String = "morga-dav-$id",
    val calendarKeeps: List<DavDeviceCalendarKeptRequest> = emptyList(),
    val contactSourceReleased: Boolean = false
) {
    /**
     * Returns nothing and throws IllegalArgumentException through require at the first broken
     * rule, so a caller learns only that the binding is invalid.
     */
    fun validate() {
        require(
            bindingUuid.matches(id) &&
                generation > 0L &&
                revision >= 0L
        )
        // The account name must not be blank, may have at most 200 characters, and must not
        // contain ASCII control characters (codes below 32 and 127).
        require(
            nativeAccountName.isNotBlank() &&
                nativeAccountName.length <= 200 &&
                nativeAccountName.none { it.code < 32 || it.code == 127 }
        )
        source.validate()
        // A null provider passes this check; the phase checks further down decide whether a
        // provider is required.
        provider?.validate(source.kind)
        require(
            mappings.size <= 100_000 &&
                operations.size <= 100_000
        )
        // entityKey and providerId must each be unique across all mappings, so two mappings that
        // share one providerId are rejected.
        require(
            mappings.distinctBy { it.entityKey }.size == mappings.size &&
                mappings.distinctBy { it.providerId }.size == mappings.size
        )
        mappings.forEach {
            require(
                it.entityKey.isNotBlank() &&
                    it.resourceId.isNotBlank() &&
                    it.providerId.isNotBlank()
            )
            // Nur Kalenderzuordnungen dürfen einen Ursprungsverweis tragen.
            require(source.kind == DavDeviceKind.CALENDAR || it.original == null)
            it.original?.validate()
        }
        // Operation ids are unique, and kept calendar requests are unique by id and by snapshot
        // resourceId, so each resource is kept at most once.
        require(
            operations.distinctBy { it.id }.size == operations.size &&
                calendarKeeps.size <= 100_000 &&
                calendarKeeps.distinctBy { it.id }.size == calendarKeeps.size &&
                calendarKeeps.distinctBy { it.snapshot.resourceId }.size == calendarKeeps.size
        )
        calendarKeeps.forEach { it.validate(this) }
        // Jede Operation gehört zu einer bisherigen Generation dieser Zuordnung.
        require(
            operations.all {
                // Operation ids must match the same pattern as the binding id. With generation 3,
                // operations from generations 1 to 3 pass, while 0 or 4 fail.
                bindingUuid.matches(it.id) && it.generation in 1L..generation
            }
        )
        // The retention payload helper is called here only for its checks; its result is
        // discarded.
        operations
            .filter { it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }
            .forEach { davCalendarUnmappedRetentionPayload(this, it) }
        // Neuanlageaufträge mit Nutzdaten müssen ein gültiges Setup der Quellart tragen.
        operations
            .filter {
                it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                    it.payloadReference.isNotEmpty()
            }
            .forEach { operation ->
                when (source.kind) {
                    // Decoding runs only so that a malformed setup throws. The when covers every
                    // source kind.
                    DavDeviceKind.CALENDAR -> DavDeviceCalendarSetup.decode(operation.payloadReference)
                    DavDeviceKind.ADDRESS_BOOK -> DavDeviceContactSetup.decode(operation.payloadReference)
                }
            }
        // An address book binding must produce a contact setup whose checks pass; the result is
        // not kept.
        if (source.kind == DavDeviceKind.ADDRESS_BOOK) {
            contactSetup()
        }
        if (contactSourceReleased) {
            // A released contact source is allowed only for an address book with a setup and no
            // kept calendar requests.
            require(
                source.kind == DavDeviceKind.ADDRESS_BOOK &&
                    contactSetup() != null &&
                    calendarKeeps.isEmpty()
            )
            require(phase in setOf(DavDevicePhase.STOPPING, DavDevicePhase.DETACHED))
            // After release, only container creation or deletion and contact connection operations
            // may still be PREPARED or DISPATCHING.
            require(
                operations.none {
                    it.kind !in setOf(
                        DavDeviceOperationKind.CREATE_CONTAINER,
                        DavDeviceOperationKind.DELETE_CONTAINER
                    ) &&
                        !it.isContactConnection() &&
                        it.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.DISPATCHING
                        )
                }
            )
        }
        if (operations.any(DavDeviceOperation::isContactConnection)) {
            // Contact connection operations belong only to address books, must come from
            // ADMINISTRATION, may be only PREPARED, CONFIRMED or SUSPENDED, and must carry a
            // decodable payload.
            require(source.kind == DavDeviceKind.ADDRESS_BOOK)
            contactSetup()
            operations.filter(DavDeviceOperation::isContactConnection).forEach { operation ->
                require(
                    operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                        operation.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.CONFIRMED,
                            DavDeviceOperationState.SUSPENDED
                        )
                )
                DavDeviceContactConnection.decode(operation.payloadReference)
            }
            // A pending contact connection is allowed only once the binding is DETACHED and its
            // contact source has been released.
            pendingContactConnection()?.let {
                require(phase == DavDevicePhase.DETACHED && contactSourceReleased)
            }
        }
        // SWITCHING holds exactly when pendingDirection is set, and STOPPING exactly when
        // stopAction is set. For example, ACTIVE with a pendingDirection fails.
        require((phase == DavDevicePhase.SWITCHING) == (pendingDirection != null))
        require((phase == DavDevicePhase.STOPPING) == (stopAction != null))
        // Aktive, befüllende und abgelöste Zuordnungen brauchen einen Provider; aktive zusätzlich
        // eine abgeschlossene Erstbefüllung und eine Inventarrevision.
        if (phase == DavDevicePhase.ACTIVE) {
            require(
                provider != null &&
                    initialSeedComplete &&
                    inventoryRevision.isNotBlank()
            )
        }
        // Seeding needs a provider while the first seed is still incomplete.
        if (phase == DavDevicePhase.SEEDING) {
            require(provider != null && !initialSeedComplete)
        }
        if (phase == DavDevicePhase.DETACHED) {
            require(provider != null)
        }
        if (operations.any(DavDeviceOperation::hasCalendarConnectionPayload)) {
            // Calendar connection payloads belong only to calendar bindings, and each must yield a
            // change. A review-only change may be only PREPARED or SUSPENDED.
            require(source.kind == DavDeviceKind.CALENDAR)
            operations.filter(DavDeviceOperation::hasCalendarConnectionPayload).forEach {
                val change = requireNotNull(davCalendarConnectionChange(this, it))
                if (change.reviewOnly) {
                    require(it.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.SUSPENDED))
                }
            }
            // Called so that its checks on the connection source run.
            calendarConnectionSource()
        }
    }

    fun encode(): String {
        // Validating first means no invalid binding is ever written.
        validate()
        val presentsCalendarKeep =
            operations.any(DavDeviceOperation::hasCalendarConnectionPayload) ||
                calendarKeeps.any { it.snapshot.hasPresenceMetadata }
        val presentsContactConnection = operations.any(DavDeviceOperation::isContactConnection)
        // Die Formatversion richtet sich nach den enthaltenen Zusatzfakten.
        val prefix = listOf(
            when {
                // The order matters: v7 wins over v6, and v6 over v5. A calendar with no kept
                // requests gets v3, and one with kept requests but no presence facts gets v4.
                presentsContactConnection -> "dav-device-binding-v7"
                contactSourceReleased -> "dav-device-binding-v6"
                presentsCalendarKeep -> "dav-device-binding-v5"
                calendarKeeps.isEmpty() -> "dav-device-binding-v3"
                else -> "dav-device-binding-v4"
            },
            id,
            source.encode(),
            direction.name,
            phase.name,
            generation.toString(),
            revision.toString(),
            provider?.encode().orEmpty(),
            initialSeedComplete.toString(),
            pendingDirection?.name.orEmpty(),
            stopAction?.name.orEmpty(),
            inventoryRevision,
            CollectionFields.encode(*mappings.map(DavDeviceMapping::encode).toTypedArray()),
            CollectionFields.encode(*operations.map(DavDeviceOperation::encode).toTypedArray()),
            errorKey,
            nativeAccountName
        )
        // v6 and v7 append the release flag, v3 appends nothing, and v4 and v5 append the encoded
        // kept request list, which may be empty for v5. This gives 16 fields for v3 and 17 fields
        // for v4 to v7.
        val suffix = when {
            presentsContactConnection || contactSourceReleased -> listOf(contactSourceReleased.toString())
            calendarKeeps.isEmpty() && !presentsCalendarKeep -> emptyList()
            else -> listOf(
                CollectionFields.encode(
                    *calendarKeeps.map(DavDeviceCalendarKeptRequest::encode).toTypedArray()
                )
            )
        }
        val encoded = CollectionFields.encode(*(prefix + suffix).toTypedArray())
        // The same 32,000,000 character limit is enforced in decode, so every encoded string can
        // be read back.
        require(encoded.length <= 32_000_000) {
            "DAV-Gerätezuordnung überschreitet das Speicherformat."
        }
        return encoded
    }

    companion object {
        fun decode(raw: String): DavDeviceBinding {
            require(raw.length <= 32_000_000)
            val values = CollectionFields.decode(raw)
            // Zuordnungen der ersten Version tragen noch keinen Kontonamen; sie erhalten den
            // aus der Kennung abgeleiteten Standardnamen.
            val legacyAccount = values.firstOrNull() == "dav-device-binding-v1"
            // Each flag is set only for its own tag; v2 and v3 leave all flags false.
            val bundledCalendarRequest = values.firstOrNull() == "dav-device-binding-v4"
            val presentsCalendarKeep = values.firstOrNull() == "dav-device-binding-v5"
            val releasesContactSource = values.firstOrNull() == "dav-device-binding-v6"
            val presentsContactConnection = values.firstOrNull() == "dav-device-binding-v7"
            require(
                legacyAccount ||
                    bundledCalendarRequest ||
                    presentsCalendarKeep ||
                    releasesContactSource ||
                    presentsContactConnection ||
                    values.firstOrNull() in setOf("dav-device-binding-v2", "dav-device-binding-v3")
            ) {
                "Nicht unterstützte DAV-Gerätezuordnung."
            }
            // v1 has 15 fields because it lacks the account name, v2 and v3 have 16, and v4 to v7
            // have 17.
            val expectedSize = when {
                legacyAccount -> 15
                !bundledCalendarRequest && !presentsCalendarKeep &&
                    !releasesContactSource && !presentsContactConnection -> 16
                else -> 17
            }
            require(values.size == expectedSize)
            // encode writes v6 only when the release flag is true, so any other value at index 16
            // is rejected.
            require(!releasesContactSource || values[16] == "true")
            val calendarKeeps =
                if (!bundledCalendarRequest && !presentsCalendarKeep) {
                    emptyList()
                } else {
                    CollectionFields.decode(values[16]).map(DavDeviceCalendarKeptRequest::decode)
                }
            // encode picks v3 when no requests are kept, so a v4 record with an empty list cannot
            // have come from encode.
            require(!bundledCalendarRequest || calendarKeeps.isNotEmpty())
            val bindingId = values[1]
            val source = DavDeviceSource.decode(values[2])
            val direction = DavDeviceDirection.valueOf(values[3])
            val phase = DavDevicePhase.valueOf(values[4])
            val generation = values[5].toLong()
            val revision = values[6].toLong()
            val provider = values[7].takeIf { it.isNotEmpty() }?.let(DavDeviceProvider::decode)
            // toBooleanStrict accepts only "true" or "false" and throws on any other value.
            val initialSeedComplete = values[8].toBooleanStrict()
            val pendingDirection = values[9].takeIf { it.isNotEmpty() }?.let(DavDeviceDirection::valueOf)
            val stopAction = values[10].takeIf { it.isNotEmpty() }?.let(DavDeviceStopAction::valueOf)
            val inventoryRevision = values[11]
            val mappings = CollectionFields.decode(values[12]).map(DavDeviceMapping::decode)
            val operations = CollectionFields.decode(values[13]).map(DavDeviceOperation::decode)
            val errorKey = values[14]
            val nativeAccount = if (legacyAccount) "morga-dav-${values[1]}" else values[15]
            // v6 implies released; v7 reads the flag from index 16.
            val contactReleased =
                releasesContactSource ||
                    (presentsContactConnection && values[16].toBooleanStrict())
            val binding = DavDeviceBinding(
                bindingId,
                source,
                direction,
                phase,
                generation,
                revision,
                provider,
                initialSeedComplete,
                pendingDirection,
                stopAction,
                inventoryRevision,
                mappings,
                operations,
                errorKey,
                nativeAccountName = nativeAccount,
                calendarKeeps = calendarKeeps,
                contactSourceReleased = contactReleased
            )
            // The v7 tag is accepted exactly when a contact connection operation is present, which
            // is the same test encode uses to choose v7.
            require(presentsContactConnection == binding.operations.any(DavDeviceOperation::isContactConnection))
            // Die gelesene Version muss zu den tatsächlich enthaltenen Kalenderfakten passen.
            val presentsAllCalendarKeep =
                operations.any(DavDeviceOperation::hasCalendarConnectionPayload) ||
                    binding.calendarKeeps.any { it.snapshot.hasPresenceMetadata }
            // The v5 tag must match the presence of calendar connection payloads or kept requests
            // with presence metadata, the same test encode uses to choose v5.
            require(presentsCalendarKeep == presentsAllCalendarKeep)
            // Validating after the tag checks runs every cross-field rule on the decoded record as
            // well.
            binding.validate()
            return binding
        }
    }
}
