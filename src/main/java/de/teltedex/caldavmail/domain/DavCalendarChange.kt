/*
 * Describes one operation on a DavCalendarTable: its kind, a selection with arguments, column
 * values, back references and an optional expected count.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarChange(
    val table: DavCalendarTable,
    val kind: DavCalendarChangeKind,
    val selection: String = "",
    val arguments: List<String> = emptyList(),
    val values: Map<String, String?> = emptyMap(),
    val backReferences: Map<String, Int> = emptyMap(),
    val expectedCount: Int? = null
)
