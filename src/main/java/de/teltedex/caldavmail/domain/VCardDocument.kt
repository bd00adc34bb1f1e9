/*
 * Holds one vCard as raw text and reads, validates and edits it by rewriting lines rather than
 * through a parsed model. The properties getter unfolds and parses the text again on every access,
 * so methods that use it more than once read it into a local first. Edit methods pair each
 * property index with its physical line group from physicalGroups and keep unchanged groups
 * verbatim. They insert new lines before the last group, which validate requires to be END:VCARD,
 * rejoin with the card's own line ending, and usually call validate on the result. contactFields
 * exposes editable fields keyed by property index, and withContactFields re-encodes only the
 * fields whose values differ, through encodeContactField.
 */
package de.teltedex.caldavmail.domain

data class VCardDocument(val raw: String) {
    /**
     * Gathers every name fragment for searching: the FN value, each N component further split on
     * commas, and the NICKNAME list, all unescaped, plus every EMAIL value. Empty N components
     * stay in the list, so "N:Doe;John;;;" yields "Doe", "John" and three empty strings.
     */
    internal fun contactSearchData(): ContactSearchData {
        // Read once, because the getter unfolds and parses raw again on every access.
        val properties = properties
        val displayName = displayName(properties)
        val names = properties.flatMap { property ->
            when (property.name) {
                "FN" -> listOf(unescape(property.value))
                "N" ->
                    splitComponents(property.value).flatMap { splitComponents(it, ',') }
                        .map(::unescape)
                "NICKNAME" -> decodeTextList(property.value)
                else -> emptyList()
            }
        }
        val email = properties.filter { it.name == "EMAIL" }.map { unescape(it.value) }
        return ContactSearchData(displayName, names, email)
    }

    /**
     * Checks run in order and throw IllegalArgumentException with the first failing message. The
     * size limit is checked before any unfolding work is done. Returning this allows chaining
     * after construction, as in create.
     */
    fun validate(): VCardDocument {
        require(raw.length <= 4_000_000) { "vCard ist zu groß." }
        val lines = unfold(raw)
        require(
            lines.firstOrNull()?.uppercase() == "BEGIN:VCARD" &&
                lines.lastOrNull()?.uppercase() == "END:VCARD",
        ) { "Ungültige vCard." }
        require(
            lines.count { it.equals("BEGIN:VCARD", ignoreCase = true) } == 1 &&
                lines.count { it.equals("END:VCARD", ignoreCase = true) } == 1,
        ) { "Genau ein Kontakt ist erforderlich." }
        // singleOrNull makes both a missing VERSION and two VERSION lines fail. The value is
        // compared after unescaping.
        val version = values("VERSION").singleOrNull()
        require(version == "3.0" || version == "4.0") { "Unterstützt werden vCard 3.0 und 4.0." }
        // Needs exactly one UID line with a non-blank value. uid itself reads only the first one.
        require(uid.isNotBlank() && properties.count { it.name == "UID" } == 1) {
            "Eine eindeutige UID ist erforderlich."
        }
        require(displayName.isNotBlank()) { "Der Kontaktname fehlt." }
        // An index of 0 would mean an empty property name, and -1 means no colon outside double
        // quotes, so both are rejected.
        require(lines.all { delimiter(it, ':') > 0 }) { "Ungültige vCard-Zeile." }
        return this
    }

    /**
     * Passing no field edits means only FN is renamed, or added if it is missing.
     */
    fun withDisplayName(name: String): VCardDocument = withContactFields(name, emptyList())

    /**
     * A null source removes every PHOTO line. For a 3.0 card a data URI is split into an inline
     * ENCODING=b property whose TYPE is the uppercased image subtype. For example,
     * "data:image/png;base64,AAAA" becomes "PHOTO;ENCODING=b;TYPE=PNG:AAAA". A 4.0 card stores the
     * URI as given.
     */
    internal fun withPhoto(source: String?): VCardDocument {
        if (source == null) return replacePhotoLines(emptyList())
        validateContactPhoto(source)
        // single() throws unless there is exactly one VERSION, which validate already ensures.
        val version = values("VERSION").single()
        val property = if (version == "3.0") {
            val type = source.substringAfter("data:image/").substringBefore(';').uppercase()
            "PHOTO;ENCODING=b;TYPE=$type:${source.substringAfter(',')}"
        } else {
            "PHOTO:$source"
        }
        // The card keeps CRLF endings if any CRLF occurs in it, and LF otherwise. Every rewriting
        // method makes the same choice.
        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        // Folds the line into 74-character pieces, each continuation starting with the ending and
        // a space. unfold strips that space again.
        return replacePhotoLines(listOf(property.chunked(74).joinToString(separator = "$ending ")))
    }

    /**
     * Copies previous PHOTO properties in place of this card's own. If previous has none, this
     * card is returned unchanged, including any photos it has. If the versions differ, the only
     * case handled is exactly one photo that contactPhoto can return, which is converted through
     * withPhoto. Otherwise null means the photos could not be kept.
     */
    internal fun keepPhotosFrom(previous: VCardDocument): VCardDocument? {
        val photos = previous.properties.filter { it.name == "PHOTO" }
        if (photos.isEmpty()) return this
        if (values("VERSION") != previous.values("VERSION")) {
            val photo = previous.contactPhoto()?.takeIf { photos.size == 1 } ?: return null
            return withPhoto(photo)
        }

        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        // With matching versions, each photo is rebuilt from its header and unfolded value and
        // then refolded with this card's ending.
        return replacePhotoLines(
            photos.map { photo ->
                (photo.header + ":" + photo.value)
                    .chunked(74)
                    .joinToString(separator = "$ending ")
            },
        )
    }

    /**
     * Adds previous properties whose uppercase names are in names just before this card's last
     * line. It returns null if the versions differ or if this card already has any property with
     * such a name, so nothing is ever duplicated or merged.
     */
    internal fun keepAdditionalPropertiesFrom(
        previous: VCardDocument,
        names: Set<String>,
    ): VCardDocument? {
        if (names.isEmpty()) return this
        if (values("VERSION") != previous.values("VERSION") ||
            properties.any { it.name in names }
        ) return null

        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        val previousProperties = previous.properties
        // Previous groups are rebuilt with this card's ending, so copied folded lines match the
        // target's line breaks.
        val previousLines = previous.physicalGroups(ending)
        // Index i must address both the parsed property and its physical group. A line without an
        // unquoted colon is missing from properties, so the counts would differ.
        require(previousProperties.size == previousLines.size)
        val lines = physicalGroups(ending).toMutableList()
        // lastIndex is the position of the final group, so inserted lines land just before
        // END:VCARD.
        lines.addAll(
            lines.lastIndex,
            previousLines.filterIndexed { index, _ ->
                previousProperties[index].name in names
            },
        )
        return VCardDocument(lines.joinToString(separator = ending, postfix = ending)).validate()
    }

    /**
     * replacements is keyed by property index. A null value deletes that property, and a non-null
     * one rewrites it. appended properties go before the last line. Indexes outside the property
     * range fail the require.
     */
    internal fun withPropertyEdits(
        replacements: Map<Int, VCardProperty?>,
        appended: List<VCardProperty> = emptyList(),
    ): VCardDocument {
        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        val properties = properties
        val groups = physicalGroups(ending)
        require(properties.size == groups.size && replacements.keys.all(properties.indices::contains))

        // Line breaks are refused so one property cannot become several lines. Replacement lines
        // are written unfolded.
        fun propertyLine(property: VCardProperty): String {
            require(
                property.header.none { it == '\r' || it == '\n' } &&
                    property.value.none { it == '\r' || it == '\n' },
            )
            return property.header + ":" + property.value
        }

        val lines = groups.mapIndexedNotNull { index, group ->
            // An index mapped to null removes that property.
            if (replacements.containsKey(index) && replacements[index] == null) return@mapIndexedNotNull null
            val replacement = replacements[index]
            // A replacement equal to the current property keeps the original group, and so keeps
            // its folding.
            if (replacement == null || replacement == properties[index]) group
            else propertyLine(replacement)
        }.toMutableList()
        lines.addAll(
            lines.lastIndex,
            appended.map(::propertyLine),
        )
        // If nothing changed, the same instance is returned without reparsing or validating.
        if (lines == groups) return this
        return VCardDocument(
            lines.joinToString(separator = ending, postfix = ending),
        ).validate()
    }

    /**
     * Drops every PHOTO group and inserts the given lines before the last group. It returns early
     * only when there is nothing to remove and nothing to add.
     */
    private fun replacePhotoLines(replacements: List<String>): VCardDocument {
        val properties = properties
        if (replacements.isEmpty() && properties.none { it.name == "PHOTO" }) return this
        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        val groups = physicalGroups(ending)
        require(groups.size == properties.size)
        val lines = groups.filterIndexed { index, _ ->
            properties[index].name != "PHOTO"
        }.toMutableList()
        lines.addAll(lines.lastIndex, replacements)
        return VCardDocument(lines.joinToString(separator = ending, postfix = ending)).validate()
    }

    /**
     * Compares parsed properties in order, headers and raw values included, after removing every
     * UID property from both sides.
     */
    internal fun samePropertiesExceptUid(other: VCardDocument): Boolean =
        properties.filterNot { it.name == "UID" } == other.properties.filterNot { it.name == "UID" }

    /**
     * Sets every UID line to the escaped value and keeps each line's header and parameters. All
     * lines are rebuilt from unfolded text, so the result is written without folding.
     */
    internal fun withUid(value: String): VCardDocument {
        require(value.isNotBlank())
        if (value == uid) return this
        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        val lines = unfold(raw).map { line ->
            val index = delimiter(line, ':')
            val header = line.substring(0, index)
            // The name test strips parameters and any group prefix, matching the rule the
            // properties getter uses.
            if (header.substringBefore(';').substringAfterLast('.').equals("UID", ignoreCase = true)) {
                "$header:${escape(value)}"
            } else line
        }
        return VCardDocument(lines.joinToString(separator = ending, postfix = ending)).validate()
    }

    /**
     * The first UID value unescaped, or an empty string when the card has none.
     */
    val uid: String get() = values("UID").firstOrNull().orEmpty()

    /**
     * Recognises a card whose second-to-last line is a "UID:urn:uuid:" line. It removes that line
     * and rebuilds the text with CRLF endings. It continues only if importedVCardUid of that
     * rebuilt text equals the UID found, and otherwise returns null.
     */
    internal fun generatedImportFingerprint(): String? {
        if ("\nUID:urn:uuid:" !in raw) return null
        // Trailing line breaks are trimmed so that the last element is the END line and not an
        // empty string.
        val lines = raw.trimEnd('\r', '\n').lines()
        val uid = lines.getOrNull(lines.lastIndex - 1) ?: return null
        if (!uid.startsWith("UID:urn:uuid:")) return null
        val original = (lines.dropLast(2) + lines.last())
            .joinToString(separator = "\r\n", postfix = "\r\n")
        if (uid.removePrefix("UID:") != importedVCardUid(original)) return null
        // The returned value is computed from the unfolded text, so it does not depend on how the
        // lines were folded.
        return importedVCardUid(unfold(original).joinToString(separator = "\r\n", postfix = "\r\n"))
    }

    val displayName: String get() = displayName(properties)

    /**
     * Uses FN when it is non-blank. Otherwise it uses the unescaped N value with semicolons turned
     * into spaces and then trimmed, so "N:Doe;John;;;" gives "Doe John". Semicolons are replaced
     * after unescaping, so an escaped "\;" inside a component also becomes a space.
     */
    private fun displayName(properties: List<VCardProperty>): String {
        val explicit = properties.firstOrNull { it.name == "FN" }?.value?.let(::unescape).orEmpty()
        if (explicit.isNotBlank()) return explicit
        val formatted = properties.firstOrNull { it.name == "N" }?.value?.let(::unescape)
            .orEmpty()
            .replace(';', ' ')
            .trim()
        return formatted
    }

    /**
     * The name is the text before the first ';' and after the last '.', uppercased. The header
     * keeps any group and parameters verbatim, and the value stays escaped. For example,
     * "item1.TEL;TYPE=cell:+49 1" gives name TEL, header "item1.TEL;TYPE=cell" and value "+49 1".
     * Lines without an unquoted colon are skipped.
     */
    val properties: List<VCardProperty>
        get() = unfold(raw).mapNotNull { line ->
            val index = delimiter(line, ':')
            if (index < 0) null else {
                val header = line.substring(0, index)
                VCardProperty(
                    name = header.substringBefore(';').substringAfterLast('.').uppercase(),
                    header = header,
                    value = line.substring(index + 1),
                )
            }
        }

    /**
     * The name is matched case-insensitively by uppercasing it, and the values are returned
     * unescaped.
     */
    fun values(name: String): List<String> = properties
        .filter { it.name == name.uppercase() }
        .map { unescape(it.value) }

    internal fun contactFields(): List<VCardContactField> = contactFields(properties)

    /**
     * Turns each recognised property into a field that carries its position in properties.
     * withContactFields uses that position to find the line to rewrite. Properties that are
     * unknown, inline-encoded, or unsupported URI or key values are left out, so they can never be
     * edited.
     */
    private fun contactFields(properties: List<VCardProperty>): List<VCardContactField> {
        // true for a 3.0 card. Despite its name this is a flag, not the version string.
        val version = properties.any { it.name == "VERSION" && it.value == "3.0" }
        return properties.mapIndexedNotNull { index, property ->
            val kind = if (property.name == "X-ANNIVERSARY") {
                VCardContactFieldKind.ANNIVERSARY
            } else {
                VCardContactFieldKind.entries.find { it.propertyName == property.name }
            } ?: return@mapIndexedNotNull null
            // Any ENCODING parameter marks inline binary data, which is not offered for editing.
            if (encodingParameter.containsMatchIn(property.header)) return@mapIndexedNotNull null
            val field = VCardContactField(kind, index, property.header)
            // GRAMGENDER becomes two single-entry slots: the raw value and the LANGUAGE parameter,
            // or an empty string if there is none.
            if (kind == VCardContactFieldKind.GRAMGENDER) {
                val language = property.header.languageParameter().orEmpty()
                return@mapIndexedNotNull field.copy(values = listOf(listOf(property.value), listOf(language)))
            }
            // A KEY without a text value is kept only in a 4.0 card and only when its value
            // matches contactUri.
            if (kind == VCardContactFieldKind.KEY && !field.hasTextValue && (version || !contactUri.matches(property.value))) {
                return@mapIndexedNotNull null
            }
            if (kind.isMediaReference) {
                val valueType = field.valueType
                if (valueType != null && valueType != "uri") return@mapIndexedNotNull null
                // In a 3.0 card a media reference is accepted only with an explicit VALUE=uri. In
                // any version, data URIs and values that do not match contactUri are left out.
                val type = properties.any { it.name == "VERSION" && it.value == "3.0" }
                if ((type && field.valueType != "uri") ||
                    property.value.startsWith("data:", ignoreCase = true) ||
                    !contactUri.matches(property.value)
                ) return@mapIndexedNotNull null
            }
            // A 3.0 GEO value is "lat;lon", so it is split into exactly two components.
            val legacyGeo = kind == VCardContactFieldKind.GEO && version
            val components = if (
                legacyGeo || kind.components > 1
            ) splitComponents(property.value) else listOf(property.value)
            // Sets the number of slots. ORG covers every unit present, with the kind's count as a
            // minimum. Extended components are used only when the value has more than the base
            // count and the card is 4.0. Otherwise the extra components are not shown.
            val size = when {
                legacyGeo -> 2
                kind == VCardContactFieldKind.ORG -> maxOf(kind.components, components.size)
                kind.extendedComponents > kind.components &&
                    components.size > kind.components ->
                    if (properties.any { it.name == "VERSION" && it.value == "4.0" }) {
                        kind.extendedComponents
                    } else kind.components
                else -> kind.components
            }
            // Missing components are padded with empty strings. URI slots keep the raw text,
            // multi-value slots are split on commas, and all other slots are unescaped.
            field.copy(
                values = List(size) { position ->
                    val component = components.getOrElse(position) { "" }
                    when {
                        field.isUri -> listOf(component)
                        kind.multipleValues -> decodeTextList(component)
                        else -> listOf(unescape(component))
                    }
                },
            )
        }
    }

    /**
     * name sets FN. Fields with an index edit that property, and fields with a null index are
     * appended. Edited values are compared with contactFields of this same document, and only
     * lines that differ are re-encoded. When encodeContactField returns null, the line is dropped.
     */
    internal fun withContactFields(name: String, fields: List<VCardContactField>): VCardDocument {
        require(name.isNotBlank())
        val ending = if ("\r\n" in raw) "\r\n" else "\n"
        val lines = physicalGroups(ending)
        // A property count different from the group count means some line has no colon, so the
        // same message as validate is used.
        if (lines.size != properties.size) throw IllegalArgumentException("Ungültige vCard-Zeile.")
        val originalFields = contactFields(properties).associateBy { it.index }
        // If two fields share an index, the later one wins because of associateBy.
        val editedFields = fields.filter { it.index != null }.associateBy { it.index }
        // Only the first FN line is renamed.
        val nameIndex = properties.indexOfFirst { it.name == "FN" }
        val updated = lines.mapIndexedNotNull { index, line ->
            val property = properties[index]
            when {
                // Compared against the unescaped value, so an unchanged name keeps its original
                // text exactly.
                index == nameIndex && name != unescape(property.value) ->
                    "${property.header}:${escape(name)}"
                // Besides value changes, a TZ whose chosen value type differs from the current one
                // is also re-encoded. getValue throws if an edited index is not a field of this
                // document.
                editedFields[index]?.let { replacement ->
                    replacement.values != originalFields[index]?.values ||
                        replacement.kind == VCardContactFieldKind.TZ &&
                        replacement.editedTimeZoneValueType != null &&
                        replacement.valueType != contactTimeZoneValueType(
                            originalFields.getValue(index),
                            values("VERSION").firstOrNull() == "3.0",
                        )
                } == true ->
                    encodeContactField(
                        editedFields.getValue(index),
                        property,
                        originalFields.getValue(index).values,
                    )
                else -> line
            }
        }.toMutableList()
        if (nameIndex < 0) {
            // coerceAtLeast(0) keeps the position valid if the list is empty. Otherwise FN goes
            // before the last line.
            updated.add(updated.lastIndex.coerceAtLeast(0), "FN:${escape(name)}")
        }
        fields.filter { it.index == null }.forEach { field ->
            encodeContactField(field, null, emptyList())?.let {
                updated.add(updated.lastIndex.coerceAtLeast(0), it)
            }
        }
        // If no line changed, this instance is returned as it is.
        if (updated == lines) return this
        val document = VCardDocument(updated.joinToString(separator = ending, postfix = ending))
        // Checked only when the GRAMGENDER lines changed. With two or more, each needs a non-blank
        // LANGUAGE, and the languages must be distinct ignoring case.
        val grammarGenders = document.properties.filter { it.name == "GRAMGENDER" }
        if (grammarGenders != properties.filter { it.name == "GRAMGENDER" }) {
            val languages = grammarGenders.map { it.header.languageParameter()?.lowercase() }
            require(
                languages.size < 2 ||
                    languages.all { !it.isNullOrBlank() } &&
                    languages.distinct().size == languages.size,
            ) { "contacts.grammar_gender_distinct_languages" }
        }
        // Counts as touched when a new KIND or MEMBER field has any non-blank entry, or an
        // existing one has different values.
        val relationalBusinessKindTouched = fields.any { field ->
            field.kind.let {
                it == VCardContactFieldKind.KIND || it == VCardContactFieldKind.MEMBER
            } && if (field.index == null) {
                field.values.any { values -> values.any { it.isNotBlank() } }
            } else {
                field.values != originalFields[field.index]?.values
            }
        }
        // Then at most one KIND is allowed, and any MEMBER requires KIND to be "group", ignoring
        // case. A null single KIND compares as unequal.
        if (relationalBusinessKindTouched) {
            val kinds = document.values("KIND")
            require(kinds.size <= 1) { "contacts.invalid_contact_kind" }
            require(
                document.values("MEMBER").isEmpty() ||
                    kinds.singleOrNull().equals("group", ignoreCase = true),
            ) { "contacts.members_require_group" }
        }
        return document
    }

    /**
     * Works like unfold but keeps each continuation line with its leading whitespace, joined by
     * ending. A group therefore reproduces the original folding. Empty lines are dropped, so the
     * groups line up with properties.
     */
    private fun physicalGroups(ending: String): List<String> {
        val result = mutableListOf<StringBuilder>()
        raw.lineSequence().forEach { line ->
            if ((line.startsWith(' ') || line.startsWith('\t')) && result.isNotEmpty()) {
                result.last().append(ending).append(line)
            } else if (line.isNotEmpty()) {
                result.add(StringBuilder(line))
            }
        }
        return result.map(StringBuilder::toString)
    }

    /**
     * Returns the whole "header:value" line, or null when the property should be removed.
     * originalValues holds the unedited field values and is used to keep unchanged components
     * byte-for-byte.
     */
    private fun encodeContactField(
        field: VCardContactField,
        property: VCardProperty?,
        originalValues: List<List<String>>,
    ): String? {
        val kind = field.kind
        if (kind == VCardContactFieldKind.GRAMGENDER) {
            // A blank gender removes the property. A new GRAMGENDER is allowed only in a 4.0 card.
            val gender = field.values[0].single().trim()
            if (gender.isEmpty()) return null
            require(
                property != null ||
                    values("VERSION").firstOrNull() == "4.0",
            )
            require("[A-Za-z0-9-]+".toRegex().matches(gender)) { "contacts.invalid_grammar_gender" }
            val language = field.values[1].single().trim()
            require(language.isEmpty() || contactLanguageTag.matches(language)) { "contacts.invalid_language_tag" }
            val originalHeader = property?.header ?: kind.propertyName
            val originalLanguage = originalHeader.languageParameter().orEmpty()
            // When the language changes, every LANGUAGE parameter is removed and the new one is
            // appended, or none if it is empty.
            val header = if (originalLanguage == language) originalHeader else {
                vCardParameter.replace(originalHeader) {
                    if (it.groupValues[1].equals("LANGUAGE", ignoreCase = true)) "" else it.value
                } +
                    if (language.isEmpty()) "" else ";LANGUAGE=$language"
            }
            return "$header:$gender"
        }
        val values = field.values
        // ORG is treated as composite even when the kind counts a single component.
        val composite = kind.components > 1 || kind == VCardContactFieldKind.ORG
        val original = if (composite && property != null) splitComponents(property.value) else emptyList()
        // An existing N in a 3.0 card is never dropped, even when all of its values are blank.
        val personalNameIsRequired =
            kind == VCardContactFieldKind.N &&
                property != null &&
                values("VERSION").firstOrNull() == "3.0"
        // Extended slots are used in a 4.0 card when the original already had more than the base
        // count, or when an entry beyond the base count is filled in.
        val size = when {
            kind == VCardContactFieldKind.ORG -> values.size
            kind.extendedComponents > kind.components &&
                values("VERSION").firstOrNull() == "4.0" ->
                when {
                    original.size > kind.components -> kind.extendedComponents
                    values.drop(kind.components).any { entry -> entry.any(String::isNotBlank) } ->
                        kind.extendedComponents
                    else -> kind.components
                }
            else -> kind.components
        }
        // Original components beyond size are appended again unchanged, so trailing parts not
        // shown in the field survive. This does not apply to ORG, which already uses every unit.
        val preserved = if (kind == VCardContactFieldKind.ORG) emptyList() else original.drop(size)
        // When every entry and every preserved component is blank, null tells the caller to drop
        // the line.
        if (!personalNameIsRequired &&
            values.all { entry -> entry.all(String::isBlank) } &&
            preserved.all(String::isBlank)
        ) return null

        // A new ANNIVERSARY in a 3.0 card is written as X-ANNIVERSARY, and new text-valued dates
        // get VALUE=text. An existing header is reused.
        if (kind.isContactDate()) {
            val version3 = values("VERSION").firstOrNull() == "3.0"
            require(property != null || !(kind.requiresVCard4 && version3))
            val headerName =
                if (version3 && kind == VCardContactFieldKind.ANNIVERSARY) {
                    "X-ANNIVERSARY"
                } else kind.name
            val header = property?.header
                ?: if (field.hasTextValue) "$headerName;VALUE=text" else headerName
            // Date fields must hold exactly one slot with exactly one entry, or single() throws.
            val edited = values.single().single()
            val updated = when {
                field.hasTextValue -> escape(edited)
                kind == VCardContactFieldKind.DEATHDATE -> encodeVCardContactDate(edited)
                else -> encodeContactDateEdit(edited, property?.value.orEmpty(), version3)
            }
            // A value starting with 'T' is a time, so any CALSCALE parameter is removed from the
            // header.
            val updatedHeader =
                if (!field.hasTextValue && updated.startsWith('T')) {
                    vCardParameter.replace(header) {
                        if (it.groupValues[1].equals("CALSCALE", ignoreCase = true)) "" else it.value
                    }
                } else header
            return "$updatedHeader:$updated"
        }

        // Choosing a header is needed only for a new property. Several kinds add a VALUE parameter
        // or require a 4.0 card.
        val baseHeader = property?.header ?: when {
            kind == VCardContactFieldKind.KEY ->
                if (field.isUri) {
                    require(
                        values("VERSION").firstOrNull() == "4.0",
                    )
                    "KEY"
                } else "KEY;VALUE=text"
            kind == VCardContactFieldKind.TEL &&
                values("VERSION").firstOrNull() == "4.0" -> "TEL;VALUE=text"
            kind.isBirthOrDeathPlace && field.isUri -> {
                require(
                    values("VERSION").firstOrNull() == "4.0",
                )
                "${kind.propertyName};VALUE=uri"
            }
            kind.isMediaReference &&
                values("VERSION").firstOrNull() == "3.0" -> "${kind.name};VALUE=uri"
            kind == VCardContactFieldKind.RELATED -> {
                require(values("VERSION").firstOrNull() == "4.0")
                if (field.isUri) "RELATED" else "RELATED;VALUE=text"
            }
            kind == VCardContactFieldKind.SOCIALPROFILE &&
                field.newProfileService != null -> {
                require(values("VERSION").firstOrNull() == "4.0")
                val service = field.newProfileService.trim()
                require(
                    service.isNotEmpty() &&
                        service.none(Char::isISOControl),
                ) { "contacts.invalid_profile_service" }
                // The service name goes inside a quoted parameter, so '^' is doubled and '"'
                // becomes "^'". For example, a"b is written as a^'b.
                val caretEncoded = service.replace("^", "^^").replace("\"", "^'")
                "SOCIALPROFILE;VALUE=text;SERVICE-TYPE=\"$caretEncoded\""
            }
            kind.requiresVCard4 -> {
                require(
                    values("VERSION").firstOrNull() == "4.0",
                )
                kind.propertyName
            }
            else -> kind.name
        }
        // An explicit TZ value type replaces every VALUE parameter. text and utc-offset are always
        // allowed, but uri only in a 4.0 card.
        val header = if (kind == VCardContactFieldKind.TZ && field.editedTimeZoneValueType != null) {
            val valueType = field.editedTimeZoneValueType
            require(
                valueType in listOf("text", "utc-offset") ||
                    (
                        valueType == "uri" &&
                            values("VERSION").firstOrNull() == "4.0"
                        ),
            ) { "contacts.invalid_time_zone_type" }
            vCardParameter.replace(baseHeader) {
                if (it.groupValues[1].equals("VALUE", ignoreCase = true)) "" else it.value
            } +
                ";VALUE=$valueType"
        } else baseHeader
        val encodedValue = when {
            // Two slots means the 3.0 form. Both numbers are range-checked, so "52.5" and "13.4"
            // become "52.5;13.4".
            kind == VCardContactFieldKind.GEO && values.size == 2 -> {
                val latitude = values[0].single().trim()
                val longitude = values[1].single().trim()
                require(isCoordinate(latitude, 90.0) && isCoordinate(longitude, 180.0)) {
                    "contacts.invalid_coordinates"
                }
                "$latitude;$longitude"
            }
            kind == VCardContactFieldKind.GENDER -> {
                val genderValues = values.map { it.single() }
                val sex = genderValues[0].trim().uppercase()
                require(sex.isEmpty() || sex in contactSexCodes) { "contacts.invalid_sex_code" }
                // An unchanged identity keeps its original escaped text. For example, sex "M" with
                // no identity gives "M", and identity "x" gives "M;x".
                val identity = if (values[1] == originalValues.getOrNull(1) && original.size > 1) {
                    original[1]
                } else escape(genderValues[1])
                if (identity.isEmpty() && preserved.isEmpty()) sex
                else (listOf(sex, identity) + preserved).joinToString(";")
            }
            // An unchanged slot keeps its original raw component. A changed slot joins its
            // non-blank entries, escaped, with commas.
            composite -> {
                val edited = (0 until size).map { position ->
                    val current = values.getOrElse(position) { listOf("") }
                    if (current == originalValues.getOrNull(position) && position < original.size) {
                        original[position]
                    } else {
                        current.filter(String::isNotBlank).joinToString(",", transform = ::escape)
                    }
                }.toMutableList()
                // For an 18-slot ADR, slot 2 is recomputed with addressStreetLine when it is
                // blank, or when it was left unchanged and originally equalled addressStreetLine
                // of the original values.
                if (kind == VCardContactFieldKind.ADR && size == 18) {
                    val originalStreet = originalValues.getOrNull(2)
                    val originalValue = originalStreet?.singleOrNull() == addressStreetLine(originalValues)
                    if (
                        edited[2].isBlank() ||
                            (values.getOrNull(2) == originalStreet && originalValue)
                    ) {
                        edited[2] = escape(addressStreetLine(values))
                    }
                }
                // Slot 5 extends slot 0 and slot 6 extends slot 4. When an extension changes, its
                // old entries are removed from the core slot and its new ones are added without
                // duplicates. For example, core ["Doe"] with extension [] becoming ["Smith"]
                // yields "Doe,Smith".
                if (kind == VCardContactFieldKind.N && size == 7) {
                    listOf(0 to 5, 4 to 6).forEach { (core, extension) ->
                        val previous = originalValues.getOrNull(extension).orEmpty().filter(String::isNotBlank)
                        val current = values.getOrNull(extension).orEmpty().filter(String::isNotBlank)
                        val coreValue = values[core].filter(String::isNotBlank)
                        if (previous != current) {
                            edited[core] =
                                (coreValue.filterNot(previous::contains) + current)
                                    .distinct()
                                    .joinToString(",", transform = ::escape)
                        }
                    }
                }
                if (kind == VCardContactFieldKind.ORG) {
                    // Empty trailing ORG units are dropped. For other kinds, preserved components
                    // follow the edited ones.
                    edited.dropLastWhile(String::isEmpty).joinToString(";")
                } else (edited + preserved).joinToString(";")
            }
            // A single slot whose non-blank entries are escaped and joined with commas.
            kind.multipleValues ->
                values.single().filter(String::isNotBlank).joinToString(",", transform = ::escape)
            field.isUri -> {
                val value = values.single().single().trim()
                require(
                    contactUri.matches(value) &&
                        (!kind.isMediaReference || !value.startsWith("data:", ignoreCase = true)),
                ) {
                    if (kind == VCardContactFieldKind.URL) "contacts.invalid_website"
                    else "contacts.invalid_contact_uri"
                }
                value
            }
            kind == VCardContactFieldKind.KIND -> {
                val value = values.single().single().trim()
                require("[A-Za-z0-9-]+".toRegex().matches(value)) { "contacts.invalid_contact_kind" }
                value
            }
            kind == VCardContactFieldKind.LANG ||
                kind == VCardContactFieldKind.LANGUAGE -> {
                val language = values.single().single().trim()
                require(contactLanguageTag.matches(language)) { "contacts.invalid_language_tag" }
                language
            }
            // A 3.0 card needs "+01:00", while 4.0 accepts "+01" or "+0100". Hours run from 00 to
            // 23.
            kind == VCardContactFieldKind.TZ &&
                (
                    field.valueType == "utc-offset" ||
                        (
                            field.valueType == null &&
                                values("VERSION").firstOrNull() == "3.0"
                        )
                ) -> {
                val pattern =
                    if (values("VERSION").firstOrNull() == "3.0") legacyContactOffset
                    else contactOffset
                val value = values.single().single().trim()
                require(pattern.matches(value)) { "contacts.invalid_time_zone_offset" }
                value
            }
            // An existing TEL stored as a URI keeps its scheme. Whitespace is removed, and the old
            // scheme, or "tel:", is prefixed unless the new number already has one. For example,
            // old "tel:+491" and new "+49 2" give "tel:+492".
            kind == VCardContactFieldKind.TEL &&
                property != null &&
                    (
                        property.value.startsWith("tel:", ignoreCase = true) ||
                            uriValueParameter.containsMatchIn(header)
                    ) -> {
                val number = values.single().single().filterNot(Char::isWhitespace)
                val scheme = uriScheme.find(property.value)
                    ?.value ?: "tel:"
                if (uriScheme.containsMatchIn(number)) number else "$scheme$number"
            }
            else -> escape(values.single().single())
        }
        return "$header:$encodedValue"
    }

    /**
     * Plain decimal syntax with no exponent, and a value within plus or minus maximum.
     */
    private fun isCoordinate(value: String, maximum: Double): Boolean =
        coordinate.matches(value) && value.toDoubleOrNull()?.let { it in -maximum..maximum } == true

    companion object {
        private val encodingParameter = Regex("(?i);ENCODING=")
        /**
         * VALUE=URI, optionally quoted and in any case, followed by ';' or the end of the header.
         */
        private val uriValueParameter = Regex("(?i);VALUE=\"?URI\"?(?:;|$)")
        private val uriScheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")
        private val contactLanguageTag =
            Regex("(?:[A-Za-z]{2,8}|[iIxX](?=-))(?:-[A-Za-z0-9]{1,8})*")
        private val legacyContactOffset = Regex("[+-](?:[01][0-9]|2[0-3]):[0-5][0-9]")
        private val contactOffset = Regex("[+-](?:[01][0-9]|2[0-3])(?:[0-5][0-9])?")
        private val coordinate = Regex("[+-]?[0-9]+(?:\\.[0-9]+)?")
        /**
         * A scheme followed by at least one allowed URI character or percent escape. Whitespace
         * never matches.
         */
        private val contactUri = Regex(
            "[A-Za-z][A-Za-z0-9+.-]*:" +
                "(?:[A-Za-z0-9._~:/?#\\[\\]@!$&'()*+,;=\\-]|%[0-9A-Fa-f]{2})+",
        )

        /**
         * Splits only on separators not preceded by an unescaped backslash, and escapes stay in
         * the pieces. The result always has at least one element: "" gives [""], "a;b;" gives
         * ["a","b",""], and "a\;b" gives one piece.
         */
        internal fun splitComponents(value: String, separator: Char = ';'): List<String> {
            val result = mutableListOf<String>()
            var start = 0
            var escaped = false
            value.forEachIndexed { index, character ->
                if (escaped) escaped = false
                else if (character == '\\') escaped = true
                else if (character == separator) {
                    result.add(value.substring(start, index))
                    start = index + 1
                }
            }
            result.add(value.substring(start))
            return result
        }

        /**
         * Splits on unescaped commas and then unescapes, so "a\,b,c" gives "a,b" and "c".
         */
        internal fun decodeTextList(value: String): List<String> =
            splitComponents(value, ',').map(::unescape)

        /**
         * Builds a minimal CRLF card with BEGIN, VERSION, UID and FN, adds EMAIL and TEL only when
         * they are non-blank, and then runs validate, so a blank name or uid throws.
         */
        fun create(
            name: String,
            email: String = "",
            phone: String = "",
            uid: String = newCalendarRecordId(),
            version: String = "4.0",
        ): VCardDocument {
            require(version == "3.0" || version == "4.0")
            val raw = buildString {
                append("BEGIN:VCARD\r\nVERSION:").append(version)
                append("\r\nUID:").append(escape(uid))
                append("\r\nFN:").append(escape(name))
                // A 3.0 card also gets N, with the name in the second component, for example
                // "N:;Anna;;;".
                if (version == "3.0") append("\r\nN:;").append(escape(name)).append(";;;")
                if (email.isNotBlank()) append("\r\nEMAIL:").append(escape(email))
                if (phone.isNotBlank()) {
                    // In a 4.0 card the phone number is marked as text, not as a URI.
                    append(if (version == "3.0") "\r\nTEL:" else "\r\nTEL;VALUE=text:")
                        .append(escape(phone))
                }
                append("\r\nEND:VCARD\r\n")
            }
            return VCardDocument(raw).validate()
        }

        internal fun create(
            name: String,
            fields: List<VCardContactField>,
            version: String,
        ): VCardDocument {
            // The base card is always built with the default uid, empty email and empty phone.
            val card = create(name, version = version)
            // Structured name edits target the N line that create() already wrote, if any.
            val structuredName = card.properties.indexOfFirst { it.name == "N" }.takeIf { it >= 0 }
            return card.withContactFields(
                name,
                fields.map { field ->
                    if (
                        field.kind == VCardContactFieldKind.N
                    ) field.copy(index = structuredName) else field
                },
            )
        }

        /**
         * A line starting with a space or tab continues the previous one, with that first
         * character removed, so "FN:Ann\r\n a" becomes "FN:Anna". Empty lines are dropped.
         * lineSequence splits on CRLF, LF and CR.
         */
        private fun unfold(raw: String): List<String> {
            val result = mutableListOf<StringBuilder>()
            raw.lineSequence().forEach { line ->
                if ((line.startsWith(' ') || line.startsWith('\t')) && result.isNotEmpty()) {
                    result.last().append(line, 1, line.length)
                } else if (line.isNotEmpty()) {
                    result.add(StringBuilder(line))
                }
            }
            return result.map(StringBuilder::toString)
        }

        /**
         * Returns the first needle outside double quotes, or -1 if there is none. For example, in
         * 'X;P="a:b":v' the colon inside the quotes is skipped.
         */
        private fun delimiter(value: String, needle: Char): Int {
            var quoted = false
            value.forEachIndexed { index, character ->
                if (character == '"') quoted = !quoted
                if (character == needle && !quoted) return index
            }
            return -1
        }

        /**
         * Backslashes are doubled first so that the backslashes added later are not doubled again.
         * CR and CRLF become \n. Colons are not escaped.
         */
        fun escape(value: String): String = value.replace("\\", "\\\\").replace("\r\n", "\n")
            .replace("\r", "\n").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,")

        /**
         * A backslash followed by n or N yields a newline, and any other escaped character is kept
         * literally, so "\;" gives ";". A lone backslash at the end is kept.
         */
        internal fun unescape(value: String): String = buildString {
            var index = 0
            while (index < value.length) {
                val character = value[index++]
                if (character == '\\' && index < value.length) {
                    append(
                        when (val escaped = value[index++]) {
                            'n', 'N' -> '\n'
                            else -> escaped
                        },
                    )
                } else append(character)
            }
        }
    }
}
