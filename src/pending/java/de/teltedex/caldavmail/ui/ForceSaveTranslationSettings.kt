/*
 * Forwards the translation screen's state holders, the controller, the actor id and the original
 * map unchanged to save, with a final flag of true, and does no work of its own.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private suspend fun forceSaveTranslationSettings(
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
    // The trailing true is the only difference from saveTranslationSettings, which passes false in
    // the same argument order.
    save(snapshot, key, controller, actorId, drafts, original, translationResult, transferMessage, creating, language, status, busy, error, true)
}
