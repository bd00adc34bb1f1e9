/*
 * Forwards the translation state holders, the controller, the actor id and the original map to
 * save, with a final flag of false, and does no work of its own.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private suspend fun saveTranslationSettings(
    snapshot: MutableState<MorgaTranslationSnapshot?>,
    key: MutableState<String>,
    controller: MorgaCloudController,
    actorId: String,
    drafts: MutableState<Map<String, String>>,
    original: Map<String, String>,
    translationResult: MutableState<String>,
    transferMessage: MutableState<String>,
    creating: MutableState<Boolean>,
    language: MutableState<String>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Identical to forceSaveTranslationSettings except for this false flag; what the flag changes
    // is decided inside save.
    save(snapshot, key, controller, actorId, drafts, original, translationResult, transferMessage, creating, language, status, busy, error, false)
}
