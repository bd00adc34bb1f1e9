/*
 * Holds planned upgrade items; applying is allowed only if some item needs writing and no item has
 * problems.
 */
package de.teltedex.caldavmail.domain

data class ContactUpgradePlan(
    val items: List<ContactUpgradeItem>,
) {
    val canApply: Boolean
        get() = items.isNotEmpty() &&
            items.any { it.needsWrite } &&
            items.all { item -> item.preview.problems.isEmpty() }
}
