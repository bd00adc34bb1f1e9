/*
 * Forwards the controller, the actor id and every state holder to reload in the order it receives
 * them, adding nothing of its own.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private suspend fun reloadTranslationSettings(
    controller: MorgaCloudController,
    actorId: String,
    snapshot: MutableState<MorgaTranslationSnapshot?>,
    key: MutableState<String>,
    translationResult: MutableState<String>,
    transferMessage: MutableState<String>,
    creating: MutableState<Boolean>,
    language: MutableState<String>,
    drafts: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>
) {
    // The parameter order here differs from the save wrappers, which take snapshot and key before
    // the controller, so callers must match each signature.
    reload(controller, actorId, snapshot, key, translationResult, transferMessage, creating, language, drafts, busy, status, error)
}
