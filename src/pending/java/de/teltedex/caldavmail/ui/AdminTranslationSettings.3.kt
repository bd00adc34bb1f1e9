package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAdminFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot
import de.teltedex.caldavmail.domain.availableLanguages
import java.util.concurrent.CancellationException

/**
 * These helpers only read or write the given state holder. They keep no copy, so callers see the
 * change right away.
 */
private fun setLanguage(language: MutableState<String>, value: String) { language.value = value }
private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun getStatus(status: MutableState<String?>): String? = status.value
internal fun setStatus(status: MutableState<String?>, value: String?) { status.value = value }
private fun getError(error: MutableState<String?>): String? = error.value
private fun setError(error: MutableState<String?>, value: String?) { error.value = value }
private fun getConfirmReset(confirmReset: MutableState<Boolean>): Boolean = confirmReset.value
internal fun setConfirmReset(confirmReset: MutableState<Boolean>, value: Boolean) { confirmReset.value = value }
private fun getTranslationResult(translationResult: MutableState<String?>): String? = translationResult.value
private fun setTranslationResult(translationResult: MutableState<String?>, value: String?) { translationResult.value = value }
private fun getTransferMessage(transferMessage: MutableState<String?>): String? = transferMessage.value
private fun setTransferMessage(transferMessage: MutableState<String?>, value: String?) { transferMessage.value = value }
/**
 * Opens a key for editing. The previous translation result becomes empty and any transfer message
 * is cleared. If the current language is not offered by this snapshot, it falls back to "de".
 * Drafts get one entry per available language code, with an empty string where that catalog lacks
 * the key, so editors never see null.
 */
private fun select(translationResult: MutableState<String?>,transferMessage: MutableState<String?>,key: MutableState<String>,creating: MutableState<Boolean>,language: MutableState<String>,drafts: MutableState<Map<String, String>>,name: String,data: MorgaTranslationSnapshot) { setTranslationResult(translationResult, ""); setTransferMessage(transferMessage, null); setKey(key, name); setCreating(creating, false); val available = availableLanguages(data).map { it.code }; if (getLanguage(language) !in available) setLanguage(language, "de"); setDrafts(drafts, available.associateWith { language -> data.catalogs[language]?.get(name).orEmpty() }) }
/**
 * Rethrows cancellation so a cancelled coroutine stops instead of being shown as a request
 * failure. Any other exception sets error to a message key: known MorgaAdminFailure codes map to
 * translation or admin keys, CloudSignInRequired maps to the session-expired key, and anything
 * else maps to the generic request-failed key. busy is cleared in finally on every path, including
 * cancellation.
 */
internal suspend fun request(busy: MutableState<Boolean>,status: MutableState<String?>,error: MutableState<String?>,action: suspend () -> Unit) { setBusy(busy, true); setStatus(status, null); setError(error, null); try { action() } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { setError(error, when ((failure as? MorgaAdminFailure)?.code) { "translation_value_invalid", "translation_key_invalid" -> "admin.translation.invalid"; "translation_placeholders" -> "admin.translation.placeholders"; "translation_conflict" -> "admin.translation.conflict"; "admin_required" -> "admin.forbidden"; else -> if (failure is CloudSignInRequired) "webdb.session_expired" else "status.request_failed" }) } finally { setBusy(busy, false) } }
// Keeps the current key if the German catalog still has it, otherwise selects its smallest key.
internal suspend fun reload(controller: MorgaCloudController,actorId: String,snapshot: MutableState<MorgaTranslationSnapshot?>,key: MutableState<String>,translationResult: MutableState<String?>,transferMessage: MutableState<String?>,creating: MutableState<Boolean>,language: MutableState<String>,drafts: MutableState<Map<String, String>>,busy: MutableState<Boolean>,status: MutableState<String?>,error: MutableState<String?>) = request(busy, status, error) { val data = controller.adminTranslations(actorId); setSnapshot(snapshot, data); val first = data.catalogs["de"].orEmpty().keys.minOrNull().orEmpty(); select(translationResult, transferMessage, key, creating, language, drafts, getKey(key).takeIf { it in data.catalogs["de"].orEmpty() } ?: first, data) }
