/*
 * Signals an expired cloud sign-in with a German message asking to sign in again.
 */
package de.teltedex.caldavmail.domain

internal class CloudSignInRequired(cause: Throwable? = null) : IllegalStateException(
    "Die MOrga-Cloud-Anmeldung ist abgelaufen. Bitte erneut anmelden.",
    cause,
)
