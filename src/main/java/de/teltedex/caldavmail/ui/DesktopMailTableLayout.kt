/*
 * Keeps a mail table's column order, hidden columns and fixed widths as an immutable value, and
 * every edit returns a changed copy. measuredWidths takes the fixed widths and shares the leftover
 * space among the other visible columns by weight. encode and decode turn this state into a
 * comma-separated string of name:flag:width entries and back.
 */
package de.teltedex.caldavmail.ui

import kotlin.math.roundToInt

data class DesktopMailTableLayout(
    val order: List<DesktopMailColumn> = DesktopMailColumn.entries,
    val hidden: Set<DesktopMailColumn> = emptySet(),
    val widths: Map<DesktopMailColumn, Int> = emptyMap(),
) {
    val visible: List<DesktopMailColumn> get() = order.filterNot { it in hidden }

    fun setVisible(column: DesktopMailColumn, show: Boolean) = if (show) {
        copy(hidden = hidden - column)
    } else if (column !in hidden && visible.size > 1) {
        copy(hidden = hidden + column)
    } else this

    fun move(column: DesktopMailColumn, target: DesktopMailColumn): DesktopMailTableLayout {
        if (column == target) return this
        val targetIndex = order.indexOf(target)
        val next = order.toMutableList()
        next.remove(column)
        // targetIndex is read before the removal, so a column moved rightward lands after its
        // target and one moved leftward lands before it: moving A onto C in [A,B,C] gives [B,C,A].
        next.add(targetIndex, column)
        return copy(order = next)
    }

    fun resize(column: DesktopMailColumn, width: Int) =
        copy(widths = widths + (column to width.coerceIn(72, 1_200)))

    fun measuredWidths(available: Float): Map<DesktopMailColumn, Int> {
        val columns = visible
        val auto = columns.filterNot { it in widths }
        val result = widths.toMutableMap()
        // This is the space left after fixed widths, raised to at least 72 per auto column, so the
        // auto columns can overflow the available width.
        var remaining = (available.toInt() - columns.sumOf { widths[it] ?: 0})
            .coerceAtLeast(72 * auto.size)
        val flexible = auto.sortedBy(DesktopMailColumn::weight).toMutableList()
        var remainingWeight = flexible.sumOf { it.weight.toDouble() }
        // The lightest columns whose weighted share would fall below 72 are pinned at 72 and
        // dropped, which enlarges the shares of the rest.
        while (flexible.isNotEmpty() && remaining * flexible.first().weight / remainingWeight < 72) {
            val column = flexible.removeAt(0)
            result[column] = 72
            remaining -= 72
            remainingWeight -= column.weight
        }
        var assigned = 0
        var cumulative = 0.0
        flexible.forEach { column ->
            cumulative += column.weight
            // Rounding cumulative boundaries rather than each share keeps the sum exact: 100 split
            // across three equal weights gives 33, 34, 33.
            val next = (remaining * cumulative / remainingWeight).roundToInt()
            result[column] = next - assigned
            assigned = next
        }
        return columns.associateWith { result.getValue(it) }
    }

    fun encode(): String = order.joinToString(",") { column ->
        val visibleFlag = if (column in hidden) 0 else 1
        "${column.name}:$visibleFlag:${widths[column] ?: 0}"
    }

    companion object {
        fun decode(encoded: String?): DesktopMailTableLayout {
            // Parts without exactly three fields, unknown column names and later repeats of a
            // column are skipped.
            val entries = encoded.orEmpty().split(",").mapNotNull { part ->
                val values = part.split(":")
                if (values.size != 3) return@mapNotNull null
                val column = DesktopMailColumn.entries.firstOrNull { it.name == values.first() }
                    ?: return@mapNotNull null
                Triple(column, values[1], values[2].toIntOrNull())
            }.distinctBy { it.first }
            // Columns absent from the string are appended in declaration order.
            val order = entries.map { it.first } + DesktopMailColumn.entries
                .filterNot { column -> entries.any { it.first == column } }
            val hidden = entries.filter { it.second == "0" }.map { it.first }.toSet()
            // Widths that are unparsable or outside 72..1200 leave the column auto-sized.
            val widths = entries.mapNotNull { (column, _, width) ->
                width?.takeIf { it in 72..1_200 }?.let { column to it }
            }.toMap()
            // A hidden set that covers every column is discarded.
            return DesktopMailTableLayout(order, hidden.takeIf { it.size < order.size }.orEmpty(), widths)
        }
    }
}
