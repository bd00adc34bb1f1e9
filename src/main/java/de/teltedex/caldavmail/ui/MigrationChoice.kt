/*
 * Pairs a contact source with its target book and any earlier assignment.
 */
package de.teltedex.caldavmail.ui

internal data class MigrationChoice(
    val source: ContactSourceChoice,
    val target: BookSelection,
    val previous: SourceAssignment?
)
