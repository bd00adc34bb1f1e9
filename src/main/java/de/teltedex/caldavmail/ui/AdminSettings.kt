/*
 * Builds the admin part of a settings list from the signed-in membership's role. A manager gets a
 * single item. An admin gets two disclosure sections: one to manage accounts and one for
 * translation settings. The accounts screen keeps its list, selection, busy flag and message keys
 * in remembered MutableStates. It loads on first composition and on refresh, and it sends role and
 * plan edits through the controller. Failures become translation keys via adminErrorKey.
 * AdminSelection is the shared labelled dropdown used for picking the account, the role and the
 * plan.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountMembership
import de.teltedex.caldavmail.domain.MorgaAdminAccount
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun LazyListScope.adminSettings(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    sections: SettingsDisclosureGroup,
) {
    // Roles are matched exactly. Any role string other than "manager" or "admin" adds no items at
    // all.
    when (membership.role) {
        "manager" -> item { ManagerOnlySettings() }
        "admin" -> {
            settingsDisclosure("admin.translation.accounts", sections) {
                // key(membership.userId) discards the screen's remembered state when the signed-in
                // user changes, so a different admin never sees the previous user's list or
                // selection.
                item { key(membership.userId) { AdminAccountsSettings(controller, membership) } }
            }
            settingsDisclosure("admin.translation.title", sections) {
                item { key(membership.userId) { AdminTranslationSettings(controller, membership.userId) } }
            }
        }
    }
}

@Composable
private fun AdminAccountsSettings(controller: MorgaCloudController, membership: MorgaAccountMembership) {
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf(emptyList<MorgaAdminAccount>()) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    // busy starts true, so refresh and the form stay disabled and "admin.loading" shows until the
    // first load finishes.
    val busy = remember { mutableStateOf(true) }
    val statusKeys = remember { mutableStateOf(emptyList<String>()) }
    val errorKey = remember { mutableStateOf<String?>(null) }
    // LaunchedEffect(Unit) runs once each time this screen enters composition, including after the
    // key above changes, and not on every recomposition.
    LaunchedEffect(Unit) {
        reloadAdminAccounts(controller, membership, busy, statusKeys, errorKey, accounts, selectedId)
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Refresh is disabled while busy, so the button cannot start a second load while one is
        // still running.
        OutlinedButton(
            onClick = {
                scope.launch {
                    reloadAdminAccounts(controller, membership, busy, statusKeys, errorKey, accounts, selectedId)
                }
            },
            enabled = !busy.value,
        ) { Text(tr("common.refresh")) }
        // This is null when the list is empty or the stored id is missing from it. In that case,
        // outside loading, only the status and error texts appear.
        val selected = accounts.value.firstOrNull { it.id == selectedId.value }
        if (selected != null) {
            AdminSelection(
                label = tr("admin.user"),
                selected = selected.id,
                options = accounts.value.map { it.id to accountLabel(it) },
                enabled = !busy.value,
                onSelected = {
                    selectedId.value = it
                    errorKey.value = null
                    statusKeys.value = emptyList()
                },
            )
            AdminAccountForm(
                account = selected,
                ownAccount = selected.id == membership.userId,
                enabled = !busy.value,
                onSave = { role, plan ->
                    busy.value = true
                    statusKeys.value = emptyList()
                    errorKey.value = null
                    scope.launch {
                        updateAdminAccount(controller, membership, selected, role, plan, accounts, statusKeys, errorKey, busy)
                    }
                },
            )
        } else if (busy.value) {
            Text(tr("admin.loading"))
        }
        statusKeys.value.forEach { Text(tr(it)) }
        errorKey.value?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * For example, displayName "Ops" and email "ops@x" give "Ops · ops@x". A blank or whitespace-only
 * name gives just the email.
 */
private fun accountLabel(account: MorgaAdminAccount): String =
    if (account.displayName.isBlank()) account.email else "${account.displayName} · ${account.email}"

/**
 * Only a MorgaAdminFailure with one of these codes gets a specific key. Other codes and other
 * exceptions fall to the else branch: CloudSignInRequired maps to the session key, and anything
 * else maps to the generic request failure.
 */
internal fun adminErrorKey(failure: Exception): String = when ((failure as? MorgaAdminFailure)?.code) {
    "admin_role_conflict" -> "admin.conflict"
    "admin_target_inactive" -> "admin.inactive_user"
    "admin_access_conflict" -> "admin.access_conflict"
    "admin_required" -> "admin.forbidden"
    "admin_self_role" -> "admin.own_role"
    "account_not_found" -> "admin.not_found"
    else -> if (failure is CloudSignInRequired) "webdb.session_expired" else "status.request_failed"
}

internal suspend fun adminAccountsSettingsReload(
    controller: MorgaCloudController,
    membership: MorgaAccountMembership,
    busy: MutableState<Boolean>,
    statusKeys: MutableState<List<String>>,
    errorKey: MutableState<String?>,
    accounts: MutableState<List<MorgaAdminAccount>>,
    selectedId: MutableState<String?>,
) {
    // Raising busy and clearing messages here lets every caller show the loading state, not just
    // the refresh button.
    busy.value = true
    statusKeys.value = emptyList()
    errorKey.value = null
    try {
        accounts.value = controller.listAdminAccounts(membership.userId)
        // The current selection is kept if it is still listed; otherwise the first account is
        // chosen. For example, "b" stays selected for [a, b], becomes "a" for [a, c], and becomes
        // null for an empty list.
        if (accounts.value.none { it.id == selectedId.value }) selectedId.value = accounts.value.firstOrNull()?.id
        if (accounts.value.isEmpty()) statusKeys.value = listOf("admin.empty")
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // Clearing the list on failure hides the form, so stale accounts cannot be edited.
        accounts.value = emptyList()
        errorKey.value = adminErrorKey(failure)
    } finally {
        // busy is cleared after success, failure and cancellation alike.
        busy.value = false
    }
}

@Composable
private fun AdminAccountForm(
    account: MorgaAdminAccount,
    ownAccount: Boolean,
    enabled: Boolean,
    onSave: (role: String, plan: String) -> Unit,
) {
    // The role and plan drafts reset whenever a different account value is passed in, such as
    // after switching selection or reloading.
    val role = remember(account) { mutableStateOf(account.role) }
    val plan = remember(account) { mutableStateOf(account.plan) }
    // On the admin's own account the role picker is disabled. Roles other than "user" can only be
    // picked for verifiedActive accounts, so an inactive account can still be set to "user".
    AdminSelection(
        label = tr("admin.role"),
        selected = role.value,
        options = listOf(
            "user" to tr("admin.role_user"),
            "manager" to tr("admin.role_manager"),
            "admin" to tr("admin.title"),
        ),
        enabled = enabled && !ownAccount,
        isOptionEnabled = { value -> value == "user" || account.verifiedActive },
        onSelected = { role.value = it },
    )
    if (ownAccount) Text(tr("admin.own_role"))
    else if (!account.verifiedActive) Text(tr("admin.inactive_user"))
    AdminSelection(
        label = tr("admin.account_access"),
        selected = plan.value,
        options = listOf("free" to tr("access.free"), "plus" to tr("access.plus"), "abo" to tr("access.abo")),
        enabled = enabled,
        onSelected = { plan.value = it },
    )
    // Save is enabled only when the form is enabled and the draft differs from the stored role or
    // plan. While disabled, the button's label switches to the loading text.
    Button(
        onClick = { onSave(role.value, plan.value) },
        enabled = enabled && (role.value != account.role || plan.value != account.plan),
    ) { Text(tr(if (enabled) "common.save" else "common.loading")) }
}

@Composable
fun AdminSelection(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    isOptionEnabled: (String) -> Boolean = { true },
    onSelected: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelLarge)
        Box {
            OutlinedButton(onClick = { expanded.value = true }, enabled = enabled) {
                // This shows the label of the selected value. A value not among the options, such
                // as an unknown role, is shown raw.
                Text(options.firstOrNull { it.first == selected }?.second ?: selected, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            SettingsDropdownMenu(
                expanded = enabled && expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.heightIn(max = 360.dp),
                title = label,
            ) {
                // Each item closes the menu before calling onSelected. Items rejected by
                // isOptionEnabled are shown but cannot be clicked.
                options.forEach { (value, optionLabel) ->
                    DropdownMenuItem(
                        text = { Text(optionLabel, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            expanded.value = false
                            onSelected(value)
                        },
                        enabled = isOptionEnabled(value),
                    )
                }
            }
        }
    }
}
