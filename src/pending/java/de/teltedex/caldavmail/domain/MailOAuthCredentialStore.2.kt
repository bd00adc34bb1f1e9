package de.teltedex.caldavmail.domain

fun AccountDraft.requiresMailOAuthAuthorization(
    stored: AccountDraft?,
    linked: Boolean,
): Boolean {
    // Only unlinked OAuth2 drafts can need authorization.
    if (authentication != AccountAuthentication.OAUTH2 || linked) {
        return false
    }

    // Any change in provider, auth mode, account key, email or effective username forces new
    // authorization; comparisons ignore case, and a blank username falls back to email.
    return stored == null ||
        stored.provider != provider ||
        stored.authentication != authentication ||
        stored.accountKey().equals(accountKey(), ignoreCase = true).not() ||
        stored.emailAddress.trim().equals(emailAddress.trim(), ignoreCase = true).not() ||
        stored.username.ifBlank { stored.emailAddress }.trim()
            .equals(username.ifBlank { emailAddress }.trim(), ignoreCase = true).not()
}
