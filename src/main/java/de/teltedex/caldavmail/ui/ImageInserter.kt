/*
 * Gets an image through notesImageToInsert and inserts it into the web editor at index by script.
 * The shared imageRequestBusy flag lets only one request run at a time.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import java.util.concurrent.CancellationException
import li.songe.compose.webview2.WebViewState

internal class ImageInserter(
    private val source: String,
    private val clipboardEmpty: String,
    private val editorId: String,
    private val state: WebViewState,
    private val index: String,
    private val active: MutableState<Boolean>,
    private val canInteract: State<Boolean>,
    private val imageRequestBusy: MutableState<Boolean>,
    private val latest: State<NoteDocument>,
    private val error: State<(String) -> Unit>,
) {
            suspend operator fun invoke() {
                if (!active.value || !canInteract.value || imageRequestBusy.value) {
                    return
                }
                // Guards against overlapping image requests.
                imageRequestBusy.value = true
                try {
                    val image = notesImageToInsert(source, clipboardEmpty)
                    // Checked again after the suspending fetch, because the editor may have closed
                    // or switched documents meanwhile; a null image ends the call quietly.
                    if (!active.value || !canInteract.value ||
                        latest.value.id != editorId || image == null
                    ) {
                        return
                    }
                    state.evaluateJavaScript(notesImageInsertScript(image, index))
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // Errors are only shown while the editor is still active.
                    if (active.value) {
                        error.value(exception.safeUiError())
                    }
                } finally {
                    // Cleared in finally, so an early return or a failure does not leave further
                    // requests blocked.
                    imageRequestBusy.value = false
                }
            }
        }
