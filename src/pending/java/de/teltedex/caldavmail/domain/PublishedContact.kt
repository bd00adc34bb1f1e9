package de.teltedex.caldavmail.domain

data class PublishedContact(
    val name: String,
    val fields: Map<VCardContactFieldKind, List<String>>,
    private val organizations: List<PublishedCompany>? = null,
) {
    /**
     * Explicit organizations win over ORG field values, and an empty list counts as explicit; only
     * null falls back to ORG.
     */
    fun companies(): List<PublishedCompany> =
        organizations ?: fields[VCardContactFieldKind.ORG].orEmpty().map { PublishedCompany(it) }

    /**
     * Changes whenever the name, any published kind's values or any company changes, because all
     * of them feed the encoded input.
     */
    val revision: String
        get() = importedVCardUid(
            CollectionFields.encode(
                name,
                *publishedContactKinds.map { kind -> CollectionFields.encode(*publishedValues(kind).toTypedArray()) }.toTypedArray(),
                encodeCompanies(companies()),
            ),
        )

    fun applyTo(card: VCardDocument, baseline: PublishedContact): VCardDocument {
        val existing = card.contactFields()
        val values = publishedContactKinds
            .filter { it != VCardContactFieldKind.ORG }.flatMap { kind ->
            val desired = fields[kind].orEmpty()
            // A kind unchanged against the baseline is left untouched in the card, even if the
            // card itself differs.
            if (publishedValues(kind) == baseline.publishedValues(kind)) return@flatMap emptyList()
            val old = existing.filter { it.kind == kind && (!isContactDate(kind) || asContactDate(it) != null) }
            if (kind == VCardContactFieldKind.NICKNAME) return@flatMap nicknameEdits(old, desired)
            val remaining = desired.toMutableList()
            // Fields whose value is still wanted are kept as they are; the rest are overwritten in
            // order, blanked once desired values run out, and leftover values become new fields.
            val replaced = old.filterNot { remaining.remove(publishedValue(it)) }
                .mapIndexed { index, field -> field.withValues(0, listOf(remaining.getOrElse(index) { "" })) }
            replaced + remaining.drop(replaced.size).map { VCardContactField(kind).withValues(0, listOf(it)) }
        }
        val companiesEdits = if (companies() == baseline.companies()) emptyList() else {
            val old = existing.filter { it.kind == VCardContactFieldKind.ORG && publishedCompany(it) != null }
            val oldRows = old.map { field ->
                val company = publishedCompany(field) ?: error("Required value was null.")
                PublishedOrganizationRow(company.name, "", department = company.department)
            }
            val next = updatePublishedOrganizationRows(oldRows, companies(), emptyList())
            // Rows that are not plain ORG fields, or carry data beyond company and department
            val originalRows = old.indices.filter {
                // Such rows hold data beyond company and department, so moving them to another
                // company would carry that data along.
                !old[it].header.equals("ORG", ignoreCase = true) || old[it].values.drop(2).any { it.any(String::isNotBlank) }
            }.toSet()
            // Aborts the whole update rather than attach extra ORG data to the wrong company.
            if (wouldReassignOrganizationData(oldRows, next, originalRows)) throw PublishedOrganizationConflict()
            next.mapIndexed { index, row ->
                val existing = old.getOrNull(index) ?: VCardContactField(VCardContactFieldKind.ORG)
                existing.withValues(0, listOf(row.company)).withValues(1, listOf(row.department))
            }
        }
        // A blank name keeps the card's current display name.
        return card.withContactFields(name.ifBlank { card.displayName }, values + companiesEdits)
    }

    fun publishedValues(kind: VCardContactFieldKind): List<String> = when (kind) {
        VCardContactFieldKind.ORG -> companies().map(PublishedCompany::name).filter(String::isNotBlank)
        in PublishedOrganizationKinds -> fields[kind].orEmpty()
        else -> fields[kind].orEmpty().sorted()
    }
}
