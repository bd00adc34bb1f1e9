/*
 * Confirms removal of an account by first stopping its device calendar bindings, then reporting
 * the outcome through Compose state. It decides whether calendar write permission is needed and
 * requests it if missing. When calendar management is on, it stops the account with the chosen
 * action. A successful stop calls onConfirm; anything else sets failedState. busyState is cleared
 * on every exit, including thrown errors.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.accountKey

import java.util.concurrent.CancellationException

suspend fun confirmAccountRemoval(
    containers: DavDeviceContainers,
    manageCalendars: Boolean,
    bindings: EncryptedDavDeviceBindings,
    account: AccountDraft,
    onConfirm: () -> Unit,
    associatedState: MutableState<List<DavDeviceBinding>>,
    actionState: MutableState<DavDeviceStopAction>,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        val associated = associatedState.value
        // Calendar access is needed when deleting, or when a non-upsert operation is still being dispatched.
        val needsDeviceWrite =
            associated.isNotEmpty() &&
                (actionState.value == DavDeviceStopAction.DELETE ||
                    associated.any { binding ->
                        binding.operations.any {
                            it.state == DavDeviceOperationState.DISPATCHING &&
                                it.kind != DavDeviceOperationKind.PUSH_UPSERT
                        }
                    })
        // The permission prompt is only reached when a write is needed and the permission is not
        // already held, so an empty binding list never prompts, even for DELETE.
        if (
            needsDeviceWrite &&
            !containers.hasPermission(DavDeviceKind.CALENDAR) &&
            !containers.requestPermission(DavDeviceKind.CALENDAR)
        ) {
            failedState.value = true
            busyState.value = false
            return
        }
        // With calendar management off, nothing is stopped and the removal counts as successful.
        val stopped =
            if (!manageCalendars) {
                true
            } else {
                // A null deviceKey makes checkNotNull throw IllegalStateException, which the
                // Exception branch below turns into failedState.
                DavDeviceCalendarManagement(
                    bindings = bindings,
                    deviceKey = checkNotNull(containers.deviceKey),
                    containers = containers,
                ).stopAccount(
                    accountKey = accountKey(account),
                    action = actionState.value,
                    allowPermissionPrompt = actionState.value == DavDeviceStopAction.DELETE,
                )
            }
        if (stopped) {
            onConfirm()
        } else {
            failedState.value = true
        }
        busyState.value = false
    } catch (error: CancellationException) {
        busyState.value = false
        throw error
    } catch (error: Exception) {
        failedState.value = true
        busyState.value = false
    } catch (error: Throwable) {
        busyState.value = false
        throw error
    }
}
