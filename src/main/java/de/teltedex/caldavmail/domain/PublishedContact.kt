/*
 * Reads a vCard into a comparable snapshot, three-way merges snapshots, and writes the merged
 * result back onto a card. VCardDocument.publishedContact builds the snapshot, and
 * encodeProjection and decodeProjection turn it into a string and back. mergePublishedContact
 * combines a baseline with the morga and android sides. applyTo then edits only the kinds whose
 * values differ from the baseline. Companies go through the row planner
 * updatePublishedOrganizationRows, and wouldReassignOrganizationData vetoes plans that shift data
 * between rows.
 */
package de.teltedex.caldavmail.domain



data class PublishedContact(
    val name: String,
    val fields: Map<VCardContactFieldKind, List<String>>,
    private val organizations: List<PublishedCompany>? = null,
) {
    /**
     * A null organizations list, as decodeProjection gives for short strings, falls back to the
     * ORG values in fields, each with an empty department.
     */
    fun companies(): List<PublishedCompany> =
        organizations ?: fields[VCardContactFieldKind.ORG].orEmpty().map { PublishedCompany(it) }

    /**
     * Built from the same parts as encodeProjection and passed through importedVCardUid. It is
     * recomputed on every read.
     */
    val revision: String
        get() = importedVCardUid(
            CollectionFields.encode(
                name,
                *PublishedContactKinds.map { kind -> CollectionFields.encode(*publishedValues(kind).toTypedArray()) }.toTypedArray(),
                encodeCompanies(companies()),
            ),
        )

    /**
     * Emits edits only for kinds whose published values differ from baseline. Throws
     * PublishedOrganizationConflict when the company plan would move data between ORG rows.
     */
    fun applyTo(card: VCardDocument, baseline: PublishedContact): VCardDocument {
        val existing = card.contactFields()
        val values = PublishedContactKinds
            .filter { it != VCardContactFieldKind.ORG }.flatMap { kind ->
            val desired = fields[kind].orEmpty()
            if (publishedValues(kind) == baseline.publishedValues(kind)) return@flatMap emptyList()
            // Date fields that do not parse are neither matched nor overwritten.
            val old = existing.filter { it.kind == kind && (!kind.isContactDate() || it.asContactDate() != null) }
            if (kind == VCardContactFieldKind.NICKNAME) return@flatMap nicknameEdits(old, desired)
            val remaining = desired.toMutableList()
            // Old fields whose value is still wanted are consumed from remaining and left out of
            // the edits. The rest are rewritten in order with the leftover values, blanked once
            // those run out, and any surplus becomes new fields. Example: old TEL 1, 2, 3 with
            // desired 2, 4 give edits 1→4 and 3→blank.
            val replaced = old.filterNot { remaining.remove(publishedValue(it)) }
                .mapIndexed { index, field -> field.withValues(0, listOf(remaining.getOrElse(index) { "" })) }
            replaced + remaining.drop(replaced.size).map { VCardContactField(kind).withValues(0, listOf(it)) }
        }
        val companiesEdits = if (companies() == baseline.companies()) emptyList() else {
            val old = existing.filter { it.kind == VCardContactFieldKind.ORG && it.publishedCompany() != null }
            // Titles stay blank here, so the plan only moves the company/department column.
            val oldRows = old.map { field ->
                val company = field.publishedCompany() ?: error("Required value was null.")
                PublishedOrganizationRow(company.name, "", department = company.department)
            }
            val next = updatePublishedOrganizationRows(oldRows, companies(), emptyList())
            // Rows that are not plain ORG fields, or carry data beyond company and department
            val originalRows = old.indices.filter {
                !old[it].header.equals("ORG", ignoreCase = true) || old[it].values.drop(2).any { it.any(String::isNotBlank) }
            }.toSet()
            // Refuses a plan that would shift a company or department into or out of one of these
            // rows.
            if (wouldReassignOrganizationData(oldRows, next, originalRows)) throw PublishedOrganizationConflict()
            // Plan rows map onto old ORG fields by index, and extra rows become new ORG fields.
            // Only components 0 and 1 are written, so later components survive.
            next.mapIndexed { index, row ->
                val existing = old.getOrNull(index) ?: VCardContactField(VCardContactFieldKind.ORG)
                existing.withValues(0, listOf(row.company)).withValues(1, listOf(row.department))
            }
        }
        // A blank name keeps the card's current display name.
        return card.withContactFields(name.ifBlank { card.displayName }, values + companiesEdits)
    }

    /**
     * ORG yields only non-blank company names, and TITLE and ROLE keep their order. Other kinds
     * are sorted, so a reordering alone is not a change.
     */
    fun publishedValues(kind: VCardContactFieldKind): List<String> = when (kind) {
        VCardContactFieldKind.ORG -> companies().map(PublishedCompany::name).filter(String::isNotBlank)
        in PublishedOrganizationKinds -> fields[kind].orEmpty()
        else -> fields[kind].orEmpty().sorted()
    }
}

/**
 * This order fixes each kind's position in the projection string, which decodeProjection relies on
 * when zipping parts back to kinds.
 */
val PublishedContactKinds = listOf(
    VCardContactFieldKind.TEL,
    VCardContactFieldKind.EMAIL,
    VCardContactFieldKind.URL,
    VCardContactFieldKind.NOTE,
    VCardContactFieldKind.ORG,
    VCardContactFieldKind.TITLE,
    VCardContactFieldKind.BDAY,
    VCardContactFieldKind.ANNIVERSARY,
    VCardContactFieldKind.NICKNAME,
    VCardContactFieldKind.ROLE,
)

internal val PublishedOrganizationKinds = setOf(
    VCardContactFieldKind.ORG,
    VCardContactFieldKind.TITLE,
    VCardContactFieldKind.ROLE,
)

/**
 * NICKNAME fields contribute every value of their component, and other kinds one value each via
 * publishedValue. Blank values are dropped. ORG is read separately, so fields has no ORG key and
 * organizations is non-null here.
 */
fun VCardDocument.publishedContact(): PublishedContact {
    val fields = contactFields()
        .filter { it.kind in PublishedContactKinds && it.kind != VCardContactFieldKind.ORG }
        .groupBy { it.kind }
        .mapValues { (kind, kindFields) ->
            if (kind == VCardContactFieldKind.NICKNAME) {
                kindFields.flatMap { field -> field.values.single() }
                    .filter { value -> value.isNotBlank() }
            } else {
                kindFields.mapNotNull { field -> publishedValue(field) }
                    .filter { value -> value.isNotBlank() }
            }
        }
    val organizations = contactFields()
        .filter { it.kind == VCardContactFieldKind.ORG }
        .mapNotNull { field -> field.publishedCompany() }
    return PublishedContact(displayName, fields, organizations)
}

internal fun VCardContactField.publishedCompany(): PublishedCompany? {
    // Components 0 and 1 must each hold exactly one entry, since single() throws otherwise.
    val company = PublishedCompany(values[0].single(), values[1].single())
    return company.takeIf { it.name.isNotBlank() || it.department.isNotBlank() }
}

internal fun encodeCompanies(companies: List<PublishedCompany>): String =
    CollectionFields.encode(*companies.map(PublishedCompany::encode).toTypedArray())

private fun decodeCompany(value: String): PublishedCompany {
    val parts = CollectionFields.decode(value)
    require(parts.size == 2)
    return PublishedCompany(name = parts[0], department = parts[1])
}

/**
 * Twelve parts: the name, ten encoded kind lists, then the encoded companies.
 */
fun encodeProjection(contact: PublishedContact): String =
    CollectionFields.encode(
        contact.name,
        *PublishedContactKinds.map { kind ->
            CollectionFields.encode(*contact.publishedValues(kind).toTypedArray())
        }.toTypedArray(),
        encodeCompanies(contact.companies())
    )

fun decodeProjection(value: String): PublishedContact {
    val parts = CollectionFields.decode(value)
    // Parts after the name zip onto PublishedContactKinds in order, so a 7-part string fills TEL
    // through TITLE only. Only a 12-part string carries companies, at index 11. Zip drops that
    // companies part from fields, and shorter strings leave organizations null.
    require(parts.size in setOf(7, 9, 10, 11, PublishedContactKinds.size + 2))
    val organizations = parts.getOrNull(PublishedContactKinds.size + 1)?.let { encoded ->
        CollectionFields.decode(encoded).map(::decodeCompany)
    }
    return PublishedContact(
        parts.first(),
        PublishedContactKinds.zip(parts.drop(1).map { encoded ->
            if (encoded.isEmpty()) emptyList() else CollectionFields.decode(encoded)
        }).toMap(),
        organizations
    )
}

/**
 * Returns null on the first conflict in the name, in any kind or in the companies.
 */
fun mergePublishedContact(
    baseline: PublishedContact,
    morga: PublishedContact,
    android: PublishedContact
): PublishedContact? {
    val name = merge(baseline.name, morga.name, android.name) ?: return null
    val fields = linkedMapOf<VCardContactFieldKind, List<String>>()
    for (kind in PublishedContactKinds.filterNot { it == VCardContactFieldKind.ORG }) {
        fields[kind] = merge(
            baseline.publishedValues(kind),
            morga.publishedValues(kind),
            android.publishedValues(kind),
        ) ?: return null
    }
    val baselineCompanies = baseline.companies()
    val morgaCompanies = morga.companies()
    val androidCompanies = android.companies()
    // On a whole-list conflict, departments merge per company. This needs unique baseline names,
    // unique morga names, and android having the same names in the same order. Example: baseline
    // A/Sales and B/blank, morga A/Ops and B/blank, android A/Sales and B/IT give A/Ops and B/IT.
    val companies = merge(baselineCompanies, morgaCompanies, androidCompanies) ?: run {
        val names = morgaCompanies.map(PublishedCompany::name)
        val baselineByName = baselineCompanies.associateBy(PublishedCompany::name)
        if (baselineByName.size != baselineCompanies.size ||
            names.toSet().size != names.size ||
            names != androidCompanies.map(PublishedCompany::name)
        ) {
            return null
        }
        names.mapIndexed { index, companyName ->
            val baselineDepartment = baselineByName[companyName]?.department.orEmpty()
            val department = merge(
                baselineDepartment,
                morgaCompanies[index].department,
                androidCompanies[index].department,
            ) ?: return null
            PublishedCompany(companyName, department)
        }
    }
    return PublishedContact(name, fields, companies)
}

/**
 * Example: baseline 1, morga 2, android 1 gives 2. Baseline 1, morga 2, android 3 gives null.
 */
private fun <T> merge(baseline: T, morga: T, android: T): T? = when {
    morga == android || android == baseline -> morga
    morga == baseline -> android
    else -> null
}

/**
 * Dates become androidValue, or null when unparsable. Other kinds take the single entry of
 * component 0, and a tel: prefix in any case is stripped from TEL, so tel:123 equals 123.
 */
internal fun publishedValue(field: VCardContactField): String? = if (field.kind.isContactDate()) {
    field.asContactDate()?.androidValue
} else {
    val value = field.values.first().single()
    if (field.kind == VCardContactFieldKind.TEL && value.startsWith("tel:", ignoreCase = true)) {
        value.substring("tel:".length)
    } else {
        value
    }
}

/**
 * Each value still wanted stays in its slot. Freed slots take unused values in order or vanish,
 * and leftovers become new one-value fields. Example: fields [a, b] and [c] with values b, d give
 * [d, b] and an empty field.
 */
internal fun nicknameEdits(
    previous: List<VCardContactField>,
    values: List<String>
): List<VCardContactField> {
    val remaining = values.toMutableList()
    val retained = previous.map { field ->
        field.values.single().map { value -> value.takeIf(remaining::remove) }
    }
    // Shared by the map and the trailing append, so values that fill slots are not appended again.
    // The map runs first as the left operand of +.
    val additions = remaining.iterator()
    return previous.zip(retained).map { (field, entries) ->
        field.withValues(
            0,
            entries.mapNotNull { retainedValue ->
                retainedValue ?: additions.takeIf(Iterator<String>::hasNext)?.next()
            }
        )
    } + additions.asSequence().map { value ->
        VCardContactField(VCardContactFieldKind.NICKNAME)
            .withValues(0, listOf(value))
    }.toList()
}

/**
 * Updates the company/department, title and role columns separately, then zips them into rows as
 * long as the longest column.
 */
fun updatePublishedOrganizationRows(
    existing: List<PublishedOrganizationRow>,
    companies: List<PublishedCompany>,
    titles: List<String>,
    roles: List<String> = emptyList(),
): List<PublishedOrganizationRow> {
    val compound = updatePublishedOrganizationRowsUpdateColumn(
        existing.map { value ->
            if (value.company.isBlank() && value.department.isBlank()) ""
            else PublishedCompany(value.company, value.department).encode()
        },
        companies.map(PublishedCompany::encode),
    )
    val updatedTitles = updatePublishedOrganizationRowsUpdateColumn(
        existing.map(PublishedOrganizationRow::title),
        titles,
    )
    val updatedRoles = updatePublishedOrganizationRowsUpdateColumn(
        existing.map(PublishedOrganizationRow::role),
        roles,
    )
    return (0 until maxOf(compound.size, updatedTitles.size, updatedRoles.size)).map { index ->
        val company = compound.getOrNull(index)
            ?.takeIf(String::isNotBlank)
            ?.let(::decodeCompany)
        PublishedOrganizationRow(
            company?.name.orEmpty(),
            updatedTitles.getOrElse(index) { "" },
            updatedRoles.getOrElse(index) { "" },
            company?.department.orEmpty(),
        )
    }
}

/**
 * Company and title also protect rows that hold a role. Role and department also protect rows that
 * hold a company or title.
 */
fun wouldReassignOrganizationData(
    existing: List<PublishedOrganizationRow>,
    planned: List<PublishedOrganizationRow>,
    protectedRows: Set<Int>,
): Boolean {
    val companyOrTitleRows = (existing.indices.filter { existing[it].hasCompanyOrTitle() } +
        planned.indices.filter { planned[it].hasCompanyOrTitle() }).toSet()
    val roleRows = (existing.indices.filter { existing[it].role.isNotBlank() } +
        planned.indices.filter { planned[it].role.isNotBlank() }).toSet()
    return wouldReassignOrganizationDataMovesValue(
        existing, planned, PublishedOrganizationRow::company, protectedRows + roleRows,
    ) ||
        wouldReassignOrganizationDataMovesValue(
            existing, planned, PublishedOrganizationRow::title, protectedRows + roleRows,
        ) ||
        wouldReassignOrganizationDataMovesValue(
            existing, planned, PublishedOrganizationRow::role, protectedRows + companyOrTitleRows,
        ) ||
        wouldReassignOrganizationDataMovesValue(
            existing,
            planned,
            PublishedOrganizationRow::department,
            protectedRows + companyOrTitleRows,
        )
}

private fun PublishedOrganizationRow.hasCompanyOrTitle(): Boolean =
    company.isNotBlank() || title.isNotBlank()

/**
 * Matches old values to desired ones sequentially and blanks stale ones. If every desired value
 * matched, it returns that. Otherwise it refills non-blank rows in order and appends the
 * leftovers. Example: old A, B with desired A, C give A, C. Old blank, X with desired Y give
 * blank, Y.
 */
private fun updatePublishedOrganizationRowsUpdateColumn(
    old: List<String>,
    desired: List<String>
): List<String> {
    var matched = 0
    val withoutStaleRows = old.map { value ->
        if (value.isNotBlank() && value == desired.getOrNull(matched)) {
            matched++
            value
        } else {
            ""
        }
    }
    if (matched == desired.size) return withoutStaleRows
    var next = 0
    // Lets one empty row take a single value instead of gaining a second row.
    val fillBlankRow = old.size == 1 && old.single().isBlank() && desired.size == 1
    return old.map { value ->
        if (value.isBlank() && !fillBlankRow) ""
        else desired.getOrElse(next++) { "" }
    } + desired.drop(next)
}

// True when a changed non-blank value in the column already exists in another
// row, either row is protected, and that other row no longer keeps the value.
private fun wouldReassignOrganizationDataMovesValue(
    existing: List<PublishedOrganizationRow>,
    planned: List<PublishedOrganizationRow>,
    column: (PublishedOrganizationRow) -> String,
    protectedRows: Set<Int>,
): Boolean {
    if (protectedRows.isEmpty()) return false
    val old = existing.map(column)
    val desired = planned.map(column)
    return desired.withIndex().any { (index, value) ->
        if (value.isBlank() || value == old.getOrNull(index)) return@any false
        old.withIndex().any { (sourceIndex, oldValue) ->
            oldValue == value &&
                (index in protectedRows || sourceIndex in protectedRows) &&
                desired.getOrNull(sourceIndex) != oldValue
        }
    }
}
