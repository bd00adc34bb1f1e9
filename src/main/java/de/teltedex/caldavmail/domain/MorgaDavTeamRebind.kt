/*
 * Holds the uri and revision a binding is moved from.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamRebind(
    val uri: String,
    val revision: Long,
) {
    fun validate(target: String) {
        // Throws IllegalArgumentException unless uri is 1 to 960 characters, differs from target
        // and revision is positive.
        require(uri.length in 1..960 && uri != target && revision > 0)
    }

    override fun toString(): String = "MorgaDavTeamRebind([redacted])"
}
