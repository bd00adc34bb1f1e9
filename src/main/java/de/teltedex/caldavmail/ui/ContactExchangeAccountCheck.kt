package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

// Non-local books must still belong to the signed-in cloud account.
internal suspend fun checkExchangeAccount(i18n: MorgaI18n, target: BookSelection) {
    if (target.repository.scope != "local") {
        val session = defaultMorgaCloudSessionStore().load()
        // A missing session yields a null userId, which never equals the scope, so signed-out
        // users fail this check too.
        check(session?.userId == target.repository.scope) { i18n.text("contacts.exchange_account_changed") }
    }
}
