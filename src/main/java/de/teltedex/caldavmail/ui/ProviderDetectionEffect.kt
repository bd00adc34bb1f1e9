/*
 * Waits briefly after an address is entered, looks up provider connection profiles for it, and
 * writes the results into shared Compose state holders. The detecting flag is set on entry and
 * cleared on exit while the scope is still active. Results and errors are dropped once the trimmed
 * address in emailAddress no longer matches the requested one. A profile is applied automatically
 * only when the mail server has not been edited by hand.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountProviderDiscovery
import de.teltedex.caldavmail.domain.ProviderConnectionProfile
import de.teltedex.caldavmail.domain.mailProfileForAutofill
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.detectProvider(
    newMailAddress: String?,
    providerDiscovery: AccountProviderDiscovery,
    i18n: MorgaI18n,
    applyProviderProfile: (ProviderConnectionProfile, Boolean) -> Unit,
    detectingProvider: MutableState<Boolean>,
    emailAddress: MutableState<String>,
    providerProfiles: MutableState<List<ProviderConnectionProfile>>,
    proposedCalendarEndpoint: MutableState<String?>,
    mailServerManuallyEdited: MutableState<Boolean>,
    providerStatus: MutableState<String?>,
    autoFilledProfile: MutableState<ProviderConnectionProfile?>,
) {
    // A null address means there is nothing to look up, so the detecting flag is left untouched.
    val requestedAddress = newMailAddress ?: return
    detectingProvider.value = true
    try {
        // Wait briefly so discovery only runs once the address stops changing.
        delay(450)
        val discovery = providerDiscovery.discover(requestedAddress)
        // Ignore results for an address the user has since changed.
        if (!isActive || emailAddress.value.trim() != requestedAddress) return
        providerProfiles.value = discovery.profiles
        proposedCalendarEndpoint.value = discovery.calendarEndpoint
        val detectedProfile = discovery.mailProfileForAutofill()
        // The status is cleared when a profile will be auto-applied. Otherwise it tells whether
        // any profile supplies mail servers: if none does, the manual-setup text is shown.
        providerStatus.value = when {
            detectedProfile != null && !mailServerManuallyEdited.value -> null
            discovery.profiles.none { it.suppliesMailServers } -> i18n.text("account.autoconfig_manual")
            else -> i18n.text("account.autoconfig_available")
        }
        if (detectedProfile != null && !mailServerManuallyEdited.value) {
            applyProviderProfile(detectedProfile, false)
            autoFilledProfile.value = detectedProfile
        }
    } catch (exception: CancellationException) {
        // Rethrown so that a cancelled run is never reported as an error in the status.
        throw exception
    } catch (exception: Exception) {
        if (!isActive) return
        if (emailAddress.value.trim() == requestedAddress) providerStatus.value = exception.safeUiError()
    } finally {
        // Skipped after cancellation, so the flag keeps whatever value it has at that point.
        if (isActive) detectingProvider.value = false
    }
}
