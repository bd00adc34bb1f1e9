package de.teltedex.caldavmail.domain



/**
 * Vollständige Contacts-Art: genau ein VCARD4-`ADR` entspricht genau einem nativen Postal-Row.
 */
data class DavDeviceContactProjection(
    val bindingId: String,
    val rawId: Long,
    val nativeRevision: String,
    val card: VCardDocument,
    val photo: String?,
    val postals: List<DavDeviceContactPostal>,
    val opaqueDigest: String,
) {
    fun candidate(): DavDeviceContactCandidate {
        require(bindingId.isNotBlank() && rawId > 0 && nativeRevision.isNotBlank() && opaqueDigest.isNotBlank())
        card.validate()
        photo?.let(::validateContactPhoto)
        // Duplicate row ids would collapse in the associate map below.
        require(postals.map { it.rowId }.distinct().size == postals.size)
        require(postals.all { it.rowId > 0 && it.ordinal >= 0 })
        // The postal ordinals must be exactly 0 until the number of ADR values, each used once, so
        // every ADR maps to one native row; for example, three ADR values need the ordinals
        // {0,1,2}.
        require(postals.map { it.ordinal }.sorted() == card.values("ADR").indices.toList())
        return DavDeviceContactCandidate(
            bindingId = bindingId,
            rawId = rawId,
            nativeRevision = nativeRevision,
            textDigest = digest(card.raw),
            photoDigest = photo?.let(::digest).orEmpty(),
            opaqueDigest = opaqueDigest,
            postalDigests = postals.associate {
                // The "null"/"text" tag keeps a missing formatted address digesting differently
                // from an empty one.
                it.rowId to digest(CollectionFields.encode(
                    it.ordinal.toString(),
                    if (it.formatted == null) "null" else "text",
                    it.formatted.orEmpty(),
                ))
            },
        )
    }
}

private val nativeParameter = Regex(";(TYPE|PREF)=(\"[^\"]*\"|[^;\"]*)", RegexOption.IGNORE_CASE)
private val postalLabel = Regex(";LABEL=(\"[^\"]*\"|[^;\"]*)", RegexOption.IGNORE_CASE)

private fun digest(value: String) = calendarOriginalDigest(value.encodeToByteArray())

private fun canonicalNativeParameters(header: String) = nativeParameter.findAll(header).map {
    val key = it.groupValues[1].uppercase()
    val value = it.groupValues[2].trim('"').uppercase()
    // TYPE values are sorted so that TYPE=work,voice and TYPE=VOICE,WORK compare equal.
    val canonical = if (key == "TYPE") value.split(',').sorted().joinToString(",") else value
    ";$key=$canonical"
}.sorted().joinToString("")

private fun VCardContactField.nativeParameters() = canonicalNativeParameters(header)

private fun VCardContactField.sourceNativeParameters(source: VCardDocument): String {
    val parameters = nativeParameters()
    // The VERSION property must occur exactly once, otherwise single() throws.
    if (source.values("VERSION").single() != "3.0" || ";PREF=1" !in parameters) return parameters
    // vCard 3.0 has no PREF parameter, so preference is carried as a TYPE value
    var typed = false
    val converted = nativeParameter.replace(parameters) {
        if (it.groupValues[1] == "PREF") ""
        else {
            typed = true
            it.value + ",PREF"
        }
    }
    // If no TYPE parameter existed to carry the preference, a standalone TYPE=PREF is added.
    return converted + if (typed) "" else ";TYPE=PREF"
}

private fun VCardProperty.withNativeParameterChanges(
    source: VCardDocument,
    before: VCardContactField,
    after: VCardContactField,
): VCardProperty {
    val previous = before.nativeParameters()
    val next = after.nativeParameters()
    val typeChanged = previous.postalType() != next.postalType()
    val prefChanged = ";PREF=1" in previous != ";PREF=1" in next
    fun changed(key: String) = if (key.equals("TYPE", true)) typeChanged
    else prefChanged
    // vCard 4.0 keeps each parameter as written: only the TYPE or PREF group that changed is
    // dropped and re-added from the device form, so unrelated parameter spellings survive.
    if (source.values("VERSION").single() == "4.0") return copy(
        header = header.replace(nativeParameter) { if (changed(it.groupValues[1])) "" else it.value } +
            nativeParameter.findAll(next).filter { changed(it.groupValues[1]) }.joinToString("") { it.value },
    )
    if (typeChanged) {
        // When only TYPE changed, an existing preference is kept whether the source wrote it as a
        // "pref" TYPE value or as PREF=1.
        val preferred = if (prefChanged) ";PREF=1" in next else
            vCardParameters(header).any { (key, value) ->
                key == "TYPE" && value.split(',').any { it.equals("pref", true) } || key == "PREF" && value == "1"
            }
        // Older versions carry preference inside TYPE, so the rebuilt TYPE list gets PREF
        // appended, e.g. HOME,VOICE plus preferred gives TYPE=HOME,VOICE,PREF.
        val types = nativeParameter.findAll(next).filter { it.groupValues[1] == "TYPE" }
            .flatMap { it.groupValues[2].split(',') }.toList() + if (preferred) listOf("PREF") else listOf()
        return copy(
            header = header.replace(nativeParameter, "") +
                if (types.isEmpty()) "" else ";TYPE=${types.joinToString(",")}",
        )
    }
    if (!prefChanged) return this
    // Only preference changed: keep the source's own TYPE values, drop any "pref" token and add it
    // back only if the device now marks the field PREF=1.
    val types = vCardParameters(header)
        .filter { it.first == "TYPE" }.flatMap { it.second.split(',') }
        .filterNot { it.equals("pref", true) } + if (";PREF=1" in next) listOf("pref") else listOf()
    // Every other parameter segment stays in its original order; the rebuilt TYPE goes last.
    val parameters = vCardParameterSegments(header)
        .filterNot { it.substringBefore('=').uppercase() in setOf("TYPE", "PREF") }
    return copy(
        header = (listOf(header.substringBefore(';')) + parameters +
            if (types.isEmpty()) listOf() else listOf("TYPE=${types.joinToString(",")}")).joinToString(";"),
    )
}

private fun String.postalType() =
    canonicalNativeParameters(this).let { parameters -> nativeParameter.findAll(parameters)
        .filter { it.groupValues[1].equals("TYPE", true) }
        .joinToString("") { it.value }
    }

private fun VCardContactField.nativeValues(): List<List<String>> = when (kind) {
    VCardContactFieldKind.TEL -> values.map { part ->
        part.map { if (it.startsWith("tel:", true)) it.substring(4) else it }
    }
    VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY -> values.map { part ->
        part.map { parseContactDate(it)?.androidValue ?: it }
    }
    else -> values
}

private fun VCardContactField.nativeSignature() = CollectionFields.encode(
    nativeParameters(), *nativeValues().map { CollectionFields.encode(*it.toTypedArray()) }.toTypedArray(),
)

private fun VCardDocument.projectedSourceFields(
    kind: VCardContactFieldKind,
): List<Pair<VCardContactField?, VCardContactField>>? {
    val original = contactFields().filter { it.kind == kind }
    if (kind == VCardContactFieldKind.BDAY || kind == VCardContactFieldKind.ANNIVERSARY) {
        val imported = runCatching { davDeviceContactImportProjection(this) }.getOrNull()
            ?: return null
        val dates = imported.card.contactFields().filter {
            it.kind == VCardContactFieldKind.BDAY || it.kind == VCardContactFieldKind.ANNIVERSARY
        }
        // Dates and their source indices must line up one to one; any mismatch makes the
        // projection unusable and the merge is refused.
        if (dates.size != imported.dateSourceIndices.size) return null
        return dates.zip(imported.dateSourceIndices).filter { it.first.kind == kind }.map { (date, index) ->
            (original.singleOrNull { it.index == index }) to date
        }
    }
    if (kind == VCardContactFieldKind.ADR) {
        val imported = runCatching { davDeviceContactImportProjection(this) }.getOrNull() ?: return null
        return imported.card.contactFields().filter { it.kind == kind }.mapIndexed { position, field ->
            (original.singleOrNull { it.index == imported.postalSourceIndices[position] }) to field
        }
    }
    val projected = linkedAndroidTransferCard().androidCopyCard().contactFields()
        .filter { it.kind == kind }
    // Other kinds are paired by position, which only holds when the source and its device copy
    // have the same count.
    if (original.size != projected.size) return null
    return original.zip(projected)
}

private fun VCardDocument.sourceField(
    old: VCardContactField,
    baseline: List<VCardContactField>,
    formatted: String? = null,
): VCardContactField? {
    val fields = projectedSourceFields(old.kind) ?: return null
    // A device field maps back to its source only through an unambiguous signature match.
    val exact = fields.filter { it.second.nativeSignature() == old.nativeSignature() }
    if (exact.size == 1) return exact.single().first
    if (exact.size > 1 && old.kind == VCardContactFieldKind.ADR && formatted != null) {
        // Several identical addresses: tell them apart by their formatted label
        val imported = davDeviceContactImportProjection(this)
        val postals = imported.card.contactFields().filter { it.kind == VCardContactFieldKind.ADR }
        // Telling duplicates apart needs a label on every candidate; one without a label makes the
        // choice uncertain.
        if (exact.any { imported.postalLabels[postals.indexOf(it.second)] == null }) return null
        return exact.singleOrNull {
            imported.postalLabels[postals.indexOf(it.second)] == formatted
        }?.first
    }
    if (exact.isNotEmpty()) return null
    // Without a signature match, fall back to the sole field only when both sides hold exactly one
    // field of this kind.
    return fields.singleOrNull()?.first?.takeIf { baseline.size == 1 }
}

internal fun mergeDavDeviceContactProjection(
    source: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
): VCardDocument? = mergeDavDeviceContactProjection(source, before, current, before.photo != current.photo)

internal fun mergeDavDeviceContactProjection(
    source: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
    photoChanged: Boolean,
    allowUnprojectedDateReplacement: Boolean = false,
): VCardDocument? {
    // Both projections must describe the same binding and raw contact.
    require(before.bindingId == current.bindingId && before.rawId == current.rawId)
    before.candidate()
    current.candidate()
    // A changed opaque digest means the device changed data this merge cannot represent, so
    // nothing is merged.
    if (before.opaqueDigest != current.opaqueDigest) return null
    val oldFields = before.card.contactFields()
    val newFields = current.card.contactFields()
    val replacements = linkedMapOf<Int, VCardProperty?>()
    val appended = mutableListOf<VCardProperty>()
    val sourceProperties = source.properties
    val kinds = oldFields.map { it.kind } + newFields.map { it.kind }

    for (kind in kinds.distinct()) {
        val baseline = oldFields.filter { it.kind == kind }
        val old = baseline.toMutableList()
        val next = newFields.filter { it.kind == kind }.toMutableList()
        // Unchanged fields drop out first, then pairs are matched by values, then by parameters
        old.toList().forEach { field ->
            val index = next.indexOfFirst { it.nativeSignature() == field.nativeSignature() }
            if (index >= 0) {
                old.remove(field)
                next.removeAt(index)
            }
        }
        val changes = mutableListOf<Pair<VCardContactField?, VCardContactField?>>()
        old.toList().forEach { field ->
            val matches = next.filter { it.nativeValues() == field.nativeValues() }
            // A value match counts only when it is unique on both sides, so duplicate values are
            // never paired by guesswork.
            if (old.count { it.nativeValues() == field.nativeValues() } == 1 && matches.size == 1) {
                old.remove(field)
                next.remove(matches.single())
                changes += field to matches.single()
            }
        }
        old.toList().forEach { field ->
            val matches = next.filter { it.nativeParameters() == field.nativeParameters() }
            if (old.count { it.nativeParameters() == field.nativeParameters() } == 1 && matches.size == 1) {
                old.remove(field)
                next.remove(matches.single())
                changes += field to matches.single()
            }
        }
        // One leftover on each side is taken as an edit of that field.
        if (old.size == 1 && next.size == 1) changes += old.removeAt(0) to next.removeAt(0)
        // Several unmatched fields left on both sides cannot be paired with confidence, so the
        // merge gives up.
        if (old.isNotEmpty() && next.isNotEmpty()) return null
        changes += old.map { it to null } + next.map { null to it }

        changes.forEach { (previous, edited) ->
            val target = previous?.let { source.sourceField(
                it,
                baseline,
                if (kind == VCardContactFieldKind.ADR)
                    before.postals.singleOrNull { postal -> postal.ordinal == baseline.indexOf(it) }?.formatted
                else null,
            ) }
            // An edited or removed field that cannot be located in a source which has fields of
            // that kind would risk changing the wrong property.
            if (previous != null && target == null && source.contactFields().any { it.kind == kind }) return null
            if (target == null) {
                if (edited != null) {
                    if ((kind == VCardContactFieldKind.BDAY || kind == VCardContactFieldKind.ANNIVERSARY) &&
                        source.contactFields().any { it.kind == kind }
                    ) {
                        // Replacing a date the device could not project would overwrite unseen
                        // source data, so callers must opt in.
                        if (!allowUnprojectedDateReplacement) return null
                        val original = source.contactFields().singleOrNull { it.kind == kind } ?: return null
                        val index = original.index ?: return null
                        // Two edits landing on one source property conflict; the merge is refused.
                        if (index in replacements) return null
                        replacements[index] = encodeNativeField(source, edited)
                        return@forEach
                    }
                    appended += encodeNativeField(source, edited)
                }
                return@forEach
            }
            val index = requireNotNull(target.index)
            if (index in replacements) return null
            val original = sourceProperties[index]
            if (edited == null) {
                // Removal is only safe when no components beyond the device-visible ones hold data
                val visible = when (kind) {
                    // Visible component counts: N shows 5, ADR 7, ORG 2; any other kind is treated
                    // as fully visible.
                    VCardContactFieldKind.N -> 5
                    VCardContactFieldKind.ADR -> 7
                    VCardContactFieldKind.ORG -> 2
                    else -> Int.MAX_VALUE
                }
                if (target.values.drop(visible).any { part -> part.any(String::isNotBlank) }) return null
                // In vCard 3.0 N is kept as an empty structured value instead of being removed.
                replacements[index] = if (kind == VCardContactFieldKind.N && source.values("VERSION").single() == "3.0")
                    original.copy(value = ";;;;") else null
            } else {
                val classic = when (kind) {
                    VCardContactFieldKind.N -> 5
                    VCardContactFieldKind.ADR -> 7
                    else -> 0
                }
                // Source values with more components than the classic layout are edited in place
                // so the extra components survive.
                val property = if (
                    classic > 0 &&
                    VCardDocument.splitComponents(original.value).size > classic
                ) {
                    val expected = original.projectExtendedAndroidField()
                    val list = VCardDocument.splitComponents(expected.value)
                    val values = edited.nativeValues().map {
                        // Each device component must be a single value; a list there cannot be
                        // mapped back, so the merge stops.
                        VCardDocument.escape(it.singleOrNull() ?: return null)
                    }
                    original.withAndroidComponentChanges(list, values) ?: return null
                } else source.withContactFields(
                    source.displayName,
                    listOf(target.copy(values = if (
                        kind == VCardContactFieldKind.ORG && target.values.size > 2
                    ) {
                        // ORG units beyond the first two are kept only if the visible part still
                        // matches what the device saw.
                        if (target.nativeValues().take(2) != previous?.nativeValues()) return null
                        edited.values + target.values.drop(2)
                    } else if (kind == VCardContactFieldKind.TEL && original.value.startsWith("tel:", true)) {
                        // A source written with tel: URIs keeps that form: 555 becomes tel:555.
                        edited.values.map { part -> part.map { if (it.startsWith("tel:", true)) it else "tel:$it" } }
                    } else edited.values)),
                ).properties[index]
                replacements[index] = if (previous?.nativeParameters() == edited.nativeParameters()) property
                else property.withNativeParameterChanges(source, requireNotNull(previous), edited)
            }
        }
    }
    return source.withPropertyEdits(replacements, appended).let { merged ->
        val withName = if (before.card.displayName == current.card.displayName) merged else {
            // Renaming needs exactly one FN property to update.
            if (source.values("FN").size != 1) return null
            merged.withDisplayName(current.card.displayName)
        }
        val withPhoto = if (!photoChanged) withName else {
            // A photo the source policy keeps cannot take a device change.
            if (davDeviceContactPhotoAction(source) == DavDeviceContactPhotoAction.KEEP) return null
            withName.withPhoto(current.photo)
        }
        mergeNativePostalLabels(source, withPhoto, before, current)
    }
}

private fun encodeNativeField(source: VCardDocument, field: VCardContactField): VCardProperty {
    // The field is encoded inside a throwaway card of the source's version, so it gets that
    // version's value syntax.
    val scratch = VCardDocument(
        "BEGIN:VCARD\r\nVERSION:${source.values("VERSION").single()}\r\nUID:scratch\r\nFN:scratch\r\nEND:VCARD\r\n",
    ).withContactFields("scratch", listOf(field.copy(index = null)))
    val encoded = scratch.contactFields().single { it.kind == field.kind }
    val it = scratch.properties[requireNotNull(encoded.index)]
    return it.copy(header = it.header + field.sourceNativeParameters(source))
}

private fun mergeNativePostalLabels(
    original: VCardDocument,
    initial: VCardDocument,
    before: DavDeviceContactProjection,
    current: DavDeviceContactProjection,
): VCardDocument? {
    var result = initial
    val oldAddresses = before.card.contactFields().filter { it.kind == VCardContactFieldKind.ADR }
    val addresses = current.card.contactFields().filter { it.kind == VCardContactFieldKind.ADR }

    (before.postals.map { it.rowId } + current.postals.map { it.rowId }).distinct().forEach { rowId ->
        val old = before.postals.singleOrNull { it.rowId == rowId }
        val next = current.postals.singleOrNull { it.rowId == rowId }
        val oldField = old?.let { oldAddresses.getOrNull(it.ordinal) ?: return null }
        val field = next?.let { addresses.getOrNull(it.ordinal) ?: return null }
        // Nothing to do when both the label text and the address are unchanged.
        if (old?.formatted == next?.formatted &&
            oldField?.nativeSignature() == field?.nativeSignature()
        ) return@forEach
        if (old?.formatted == next?.formatted && oldField != null && field != null) {
            // A label unchanged while the address changed needs no edit unless the postal type
            // moved in an older version, where LABEL is matched by type.
            if (original.values("VERSION").single() == "4.0" ||
                oldField.header.postalType() == field.header.postalType()
            ) return@forEach
        }
        if (original.values("VERSION").single() == "4.0") {
            // vCard 4.0 keeps the formatted address as a LABEL parameter on the ADR property
            field?.let {
                val target = result.sourceField(it, addresses, old?.formatted) ?: return null
                val index = requireNotNull(target.index)
                val property = result.properties[index]
                // Caret-encode the label for use as a quoted parameter value
                val label = next?.formatted?.takeIf { it.isNotEmpty() }
                    ?.replace("^", "^^")
                    ?.replace("\"", "^'")
                    ?.replace("\r\n", "\n")?.replace("\r", "\n")?.replace("\n", "^n")
                result = result.withPropertyEdits(mapOf(index to property.copy(
                    header = property.header.replace(postalLabel, "") +
                        if (label == null) "" else ";LABEL=\"$label\"",
                )))
            }
            return@forEach
        }
        // Older versions keep the formatted address in a separate LABEL property matched by type and group
        val oldParameters = oldField?.nativeParameters() ?: field?.nativeParameters() ?: ""
        val oldType = oldParameters.postalType()
        val sourceTarget = oldField?.let { original.sourceField(it, oldAddresses, old?.formatted) }
        val group = sourceTarget?.header?.substringBefore(';')
            ?.substringBeforeLast('.', "") ?: ""
        val sourceAddresses = runCatching { davDeviceContactTextProjection(original) }.getOrNull()
            ?.contactFields()?.filter { it.kind == VCardContactFieldKind.ADR }
            ?: return null
        // Without a source match, several source addresses of the same type would make the LABEL
        // choice ambiguous.
        if (
            oldField != null && sourceTarget == null &&
            sourceAddresses.count { it.header.postalType() == oldType } > 1
        ) return null
        val oldTypes = VCardProperty("ADR", "ADR$oldType", "").postalTypes()
        val labels = result.properties.withIndex().filter { (_, property) ->
            property.name == "LABEL" && property.postalTypes() == oldTypes &&
                (group.isEmpty() || property.postalGroup().equals(group, true))
        }
        // More than one matching LABEL property is ambiguous, so the merge is refused.
        if (labels.size > 1) return null
        val nextType = field?.header?.postalType().orEmpty()
        val header = labels.singleOrNull()?.value?.header?.let {
            // A type change rewrites only the TYPE parameters of the existing LABEL header.
            if (oldType == nextType) it
            else it.replace(nativeParameter) { parameter ->
                if (parameter.groupValues[1].equals("TYPE", true)) "" else parameter.value
            } + nextType
        } ?: ((if (group.isEmpty()) "LABEL" else "$group.LABEL") + nextType)
        val property = field?.let {
            next?.formatted?.takeIf { it.isNotEmpty() }?.let { label ->
                VCardProperty("LABEL", header, VCardDocument.escape(label))
            }
        }
        // No matching LABEL: append one if there is text; otherwise the matched LABEL is replaced,
        // or removed when the property is null.
        result = if (labels.isEmpty()) {
            if (property == null) result else result.withPropertyEdits(emptyMap(), listOf(property))
        } else result.withPropertyEdits(mapOf(labels.single().index to property))
    }
    return result
}
