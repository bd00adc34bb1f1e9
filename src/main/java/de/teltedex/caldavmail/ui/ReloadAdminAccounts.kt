/*
 * Reloads the admin account list by passing the controller, membership and all five state holders
 * unchanged to adminAccountsSettingsReload and returning whatever that call returns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Holds no logic of its own, so changes to loading or selection belong in
 * adminAccountsSettingsReload.
 */
internal suspend fun reloadAdminAccounts(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    busy: MutableState<Boolean>,
    statusKeys: MutableState<List<String>>,
    errorKey: MutableState<String?>,
    accounts: MutableState<List<MorgaAdminAccount>>,
    selectedId: MutableState<String?>,
) = adminAccountsSettingsReload(
    controller = controller,
    membership = membership,
    busy = busy,
    statusKeys = statusKeys,
    errorKey = errorKey,
    accounts = accounts,
    selectedId = selectedId,
)
