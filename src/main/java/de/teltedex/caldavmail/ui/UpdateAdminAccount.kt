/*
 * Saves a new role and plan for one admin account through the controller, swaps the returned
 * account into the shown list and records status keys for what changed. On failure it sets an
 * error key and may clear the list.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

internal suspend fun updateAdminAccount(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    selected: MorgaAdminAccount,
    role: String,
    plan: String,
    accounts: MutableState<List<MorgaAdminAccount>>,
    statusKeys: MutableState<List<String>>,
    errorKey: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val updated = controller.updateAdminAccount(
            membership.userId,
            selected,
            role,
            plan,
        )
        // Matches by id, so other entries keep their place and values.
        accounts.value = accounts.value.map { if (it.id == updated.id) updated else it }
        statusKeys.value = buildList {
            // Compares against the account as it was before saving: an unchanged field adds no
            // key, and if neither changed the list ends up empty.
            if (role != selected.role) add("admin.saved")
            if (plan != selected.plan) add("admin.access_saved")
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the general catch so cancellation is not shown as an error.
        throw e
    } catch (e: Exception) {
        errorKey.value = adminErrorKey(e)
        // Admin access is gone, so the shown list is no longer valid.
        if (e is MorgaAdminFailure || e is CloudSignInRequired) accounts.value = emptyList()
    } finally {
        // Runs after success, failure and cancellation alike.
        busy.value = false
    }
}
