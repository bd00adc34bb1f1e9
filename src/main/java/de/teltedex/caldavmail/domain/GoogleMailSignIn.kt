/*
 * True only for drafts with the GOOGLE provider and OAUTH2 authentication.
 */
package de.teltedex.caldavmail.domain

fun AccountDraft.usesGoogleMail(): Boolean =
    provider == AccountProvider.GOOGLE && authentication == AccountAuthentication.OAUTH2
