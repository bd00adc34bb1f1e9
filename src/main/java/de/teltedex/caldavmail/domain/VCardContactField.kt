package de.teltedex.caldavmail.domain

/**
 * Values hold one list per component, each list allowing repeated values.
 */
data class VCardContactField(
    val kind: VCardContactFieldKind,
    val index: Int? = null,
    val header: String = "",
    /** One or more values for each component. */
    val values: List<List<String>> = List(kind.components) { listOf("") },
    /** Service name of a new SOCIALPROFILE row; when set, the row is not treated as a URI. */
    val newProfileService: String? = null,
    /** Edited TZ value type; null falls back to the header's VALUE parameter. */
    val editedTimeZoneValueType: String? = null,
) {
    // An edited TZ type overrides the header; otherwise the first VALUE parameter wins, unquoted
    // and lowercased for comparison.
    val valueType: String? get() = if (kind == VCardContactFieldKind.TZ && editedTimeZoneValueType != null) editedTimeZoneValueType
        else vCardParameter.findAll(header).firstOrNull { it.groupValues[1].equals("VALUE", true) }
            ?.groupValues?.get(2)?.trim('"')?.lowercase()
    val hasTextValue: Boolean get() = valueType == "text"
    val isUri: Boolean get() = when (kind) {
        VCardContactFieldKind.URL, VCardContactFieldKind.IMPP, VCardContactFieldKind.CALADRURI, VCardContactFieldKind.CALURI,
        VCardContactFieldKind.FBURL, VCardContactFieldKind.SOURCE, VCardContactFieldKind.LOGO, VCardContactFieldKind.SOUND,
        VCardContactFieldKind.MEMBER, VCardContactFieldKind.ORG_DIRECTORY -> true
        // A new profile row keeps its service name separately, so it is never shown as a URI.
        VCardContactFieldKind.SOCIALPROFILE -> newProfileService == null && !hasTextValue
        VCardContactFieldKind.TZ, VCardContactFieldKind.BIRTHPLACE, VCardContactFieldKind.DEATHPLACE -> valueType == "uri"
        // One value list means a single geo: URI; more lists mean separate coordinate components.
        VCardContactFieldKind.GEO -> values.size == 1
        // An empty header marks a new row, which is edited as text until a header exists.
        VCardContactFieldKind.RELATED, VCardContactFieldKind.KEY -> header.isNotEmpty() && !hasTextValue
        else -> false
    }
    // Replaces one component's values; component must be below values.size or the list set throws.
    fun withValues(component: Int, items: List<String>) = copy(values = values.toMutableList().also { it[component] = items })
}
