/*
 * Offers two conflict sides, local and remote, each paired with its lowercase wire string.
 */
package de.teltedex.caldavmail.domain

enum class MorgaDavConflictResolution(val wireValue: String) {
    LOCAL("local"),
    REMOTE("remote"),
}
