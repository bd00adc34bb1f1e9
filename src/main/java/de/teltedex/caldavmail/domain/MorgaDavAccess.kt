/*
 * Pairs an account plan with its DAV credentials.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavAccess(
    val accountPlan: String,
    val credentials: List<MorgaDavCredential>,
)
