/*
 * Holds a user's plan, role and id; only admin or manager roles can open administration.
 */
package de.teltedex.caldavmail.domain

data class MorgaAccountMembership(
    val plan: String = "free",
    val role: String = "",
    val userId: String = ""
) {
    internal val canOpenAdministration: Boolean
        get() = role == "admin" || role == "manager"
}
