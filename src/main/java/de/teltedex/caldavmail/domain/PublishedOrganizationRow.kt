/*
 * One organization entry, with a check for whether it is empty.
 */
package de.teltedex.caldavmail.domain

data class PublishedOrganizationRow(
    val company: String,
    val title: String,
    val role: String = "",
    val department: String = "",
) {
    /**
     * True only when all four fields are blank, so whitespace-only values also count as empty.
     */
    val isEmpty: Boolean
        get() = company.isBlank() && title.isBlank() && role.isBlank() && department.isBlank()
}
