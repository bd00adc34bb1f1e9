package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
) {
    private suspend fun refreshPreparedSession(
        session: MorgaCloudSession,
        installationId: String,
    ): MorgaCloudSession {
        var current = session.copy(prepareInstallationId = installationId)
        repeat(2) {
            // Saved before each call, so an interrupted attempt keeps the prepared installation id
            // for the next sync.
            sessionStore.saveDuringRefresh(current)
            val refreshed = try {
                service.refresh(current).copy(
                    prepareInstallationId = "",
                )
            } catch (cancellation: CancellationException) {
                // Rethrown ahead of the generic catch so that cancellation is never wrapped into a
                // retry error.
                throw cancellation
            } catch (required: CloudSignInRequired) {
                // On rejection, the token and the prepared id are dropped, so later syncs ask for
                // sign-in.
                sessionStore.saveDuringRefresh(
                    current.copy(refreshToken = "", refreshExpiresAt = 0L, prepareInstallationId = ""),
                )
                logCloudRefreshFailure("rejected", required)
                throw required
            } catch (error: Exception) {
                logCloudRefreshFailure(
                    if (error is CloudRefreshNotSent) "not_sent" else "pending_retry",
                    error,
                )
                throw cloudRefreshRetry(error)
            }
            // An empty access token means another round is needed: a fresh installation id is
            // prepared, with at most two attempts in all.
            if (refreshed.accessToken.isNotEmpty()) {
                sessionStore.save(refreshed)
                return refreshed
            }
            sessionStore.saveDuringRefresh(refreshed)
            current = refreshed.copy(
                prepareInstallationId = checkNotNull(service.prepareRefreshToken()),
            )
        }
        throw cloudRefreshRetry()
    }

    private suspend fun refreshLegacySession(session: MorgaCloudSession): MorgaCloudSession {
        // The stored refresh token is cleared while the refresh is in flight.
        sessionStore.saveDuringRefresh(
            session.copy(refreshToken = "", refreshExpiresAt = 0L),
        )
        return try {
            service.refresh(session).also { sessionStore.save(it) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (notSent: CloudRefreshNotSent) {
            // The request was never sent, so the original refresh token is put back.
            sessionStore.saveDuringRefresh(session)
            logCloudRefreshFailure("not_sent", notSent)
            throw cloudRefreshRetry(notSent)
        } catch (required: CloudSignInRequired) {
            logCloudRefreshFailure("rejected", required)
            throw required
        } catch (error: Exception) {
            // The outcome is unknown, so the token stays cleared and a new sign-in is required.
            logCloudRefreshFailure("outcome_unknown", error)
            throw CloudSignInRequired(error)
        }
    }

    private fun cloudRefreshRetry(cause: Throwable? = null) = IllegalStateException(
        "MOrga konnte die Anmeldung momentan nicht erneuern. Der Abgleich wird beim nächsten Versuch fortgesetzt.",
        cause,
    )

    private fun logCloudRefreshFailure(stage: String, error: Throwable) {
        val cause = error.cause ?: error
        val type = cause::class.simpleName.orEmpty()
        // A failing diagnostic service must not replace the refresh error.
        runCatching {
            defaultDiagnosticService().warning(
                "cloud.session.refresh",
                "stage=$stage type=$type",
            )
        }
    }
}
