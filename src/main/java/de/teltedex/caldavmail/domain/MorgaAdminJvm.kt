/*
 * Turns blocking cloud client calls into suspend calls that return domain types. Public
 * translations run directly on the IO dispatcher. Admin calls pass the session's access token and
 * go through adminRequest, which maps HTTP errors to CloudSignInRequired or MorgaAdminFailure. One
 * shared converter builds every MorgaTranslationSnapshot.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This call is not wrapped by adminRequest, so an HTTP error reaches the caller unconverted.
 */
suspend fun MorgaCloudClient.loadMorgaPublicTranslations(): MorgaTranslationSnapshot =
    withContext(Dispatchers.IO) { publicTranslations().toDomain() }

suspend fun MorgaCloudClient.loadMorgaAdminTranslations(
    session: MorgaCloudSession
): MorgaTranslationSnapshot = adminRequest { adminTranslations(session.accessToken).toDomain() }

suspend fun MorgaCloudClient.saveMorgaTranslation(
    session: MorgaCloudSession,
    revision: Long,
    key: String,
    values: Map<String, String>?
): MorgaTranslationSnapshot = adminRequest {
    // The revision and the possibly null values map go to the client unchanged.
    updateTranslation(session.accessToken, revision, key, values).toDomain()
}

private fun MorgaCloudClient.TranslationSnapshot.toDomain(): MorgaTranslationSnapshot =
    MorgaTranslationSnapshot(
        revision = revision(),
        overrides = overrides(),
        catalogs = catalogs(),
        languages = languages().map { language ->
            MorgaLanguagePack(language.code(), language.label(), language.flag(), language.direction())
        },
        packs = packs()
    )

suspend fun MorgaCloudClient.listMorgaAdminAccounts(
    session: MorgaCloudSession
): List<MorgaAdminAccount> = adminRequest {
    listAdminAccounts(session.accessToken).map { account ->
        MorgaAdminAccount(account.id(), account.email(), account.displayName(), account.role(), account.plan(), account.verifiedActive())
    }
}

suspend fun MorgaCloudClient.updateMorgaAdminAccount(
    session: MorgaCloudSession,
    account: MorgaAdminAccount,
    role: String?,
    plan: String?
): MorgaAdminAccount = adminRequest {
    // Sends the account's current role and plan alongside the requested ones, which may be null.
    val updated = updateAdminAccount(session.accessToken, account.id, account.role, role, account.plan, plan)
    // Only role and plan come from the reply; id, email, name and verification keep their local
    // values.
    account.copy(role = updated.role(), plan = updated.plan())
}

// Runs a blocking admin call on the IO dispatcher; 401 means the session must sign in again,
// any other HTTP failure is reported with its server error code.
private suspend fun <T> adminRequest(request: () -> T): T = withContext(Dispatchers.IO) {
    try { request() } catch (error: MorgaCloudClient.HttpException) {
        if (error.status == 401) throw CloudSignInRequired(error)
        throw MorgaAdminFailure(error.errorCode, error)
    }
}
