/*
 * Builds the signature and mail editors and the glue scripts for the rich web editor. The snapshot
 * script makes the web editor flush its pending change and return it, and decodeMailEditorSnapshot
 * turns that JSON result into a MailEditorBody or null. SignatureTextEditor shows either the rich
 * MailTextEditor or a plain text field. Where platformMailWindowsSupported() is false, it adds a
 * button that switches between them. Before switching to plain text, it reads the rich editor's
 * latest content through snapshot.read and passes it to onChange. mailEditorLoad builds the script
 * that enables the web editor and loads a body into it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The flush runs before the read, so the pending change includes the latest typing; ?? null yields
 * a JSON null when nothing is pending.
 */
internal const val mailEditorSnapshotScript =
    "(() => { window.morgaRich.flushChanges(); return window.morgaPendingMailChange ?? null; })()"

internal fun decodeMailEditorSnapshot(raw: String?): MailEditorBody? {
    // A null raw string throws IllegalStateException, and a JSON null returns null. A non-object
    // result, or one missing "text" or "html", throws.
    val json = Json.parseToJsonElement(raw ?: error("Required value was null."))
    if (json == JsonNull) return null
    val fields = json.jsonObject
    return MailEditorBody(
        text = fields.getValue("text").jsonPrimitive.content,
        html = fields.getValue("html").jsonPrimitive.content
    )
}

@Composable
internal fun SignatureTextEditor(
    body: MailEditorBody,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier,
    snapshot: MailEditorSnapshot,
) {
    // plainText picks the editor shown; switchingToPlainText disables the toggle while the
    // snapshot read runs.
    var plainText by remember { mutableStateOf(false) }
    var switchingToPlainText by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column {
        if (plainText) {
            PlainMailTextEditor(body.text, placeholder, enabled, onChange, modifier, startBeforePrefill = false)
        } else {
            MailTextEditor(
                body,
                placeholder,
                enabled,
                onChange,
                modifier,
                startBeforePrefill = false,
                fitToContainer = false,
                snapshot = snapshot,
            )
        }
        if (!platformMailWindowsSupported()) {
            TextButton(
                onClick = {
                    if (plainText) {
                        plainText = false
                    } else {
                        switchingToPlainText = true
                        // onChange receives the flushed body before plainText flips, so the plain
                        // editor opens on the updated text. TimeoutCancellationException must be
                        // caught before CancellationException, its supertype. A timeout or other
                        // exception still switches mode with the current body, while any other
                        // cancellation only re-enables the button and rethrows.
                        scope.launch {
                            // Re-enable the button whether or not the read completed.
                            try {
                                snapshot.read?.invoke()?.let(onChange)
                                switchingToPlainText = false
                                plainText = true
                            } catch (error: TimeoutCancellationException) {
                                switchingToPlainText = false
                                plainText = true
                            } catch (error: CancellationException) {
                                switchingToPlainText = false
                                throw error
                            } catch (error: Exception) {
                                switchingToPlainText = false
                                plainText = true
                            } catch (error: Throwable) {
                                switchingToPlainText = false
                                throw error
                            }
                        }
                    }
                },
                enabled = enabled && !switchingToPlainText,
            ) {
                // The label names the mode the button switches to.
                Text(tr(if (plainText) "account.signature_edit_formatted" else "account.signature_edit_plain"))
            }
        }
    }
}

/**
 * A null html loads as an empty string, and the third loadMail argument is true only when both
 * enabled and startBeforePrefill hold.
 */
internal fun mailEditorLoad(body: MailEditorBody, enabled: Boolean, startBeforePrefill: Boolean): String =
    "window.morgaRich.setEnabled(${enabled});" +
        "window.morgaRich.loadMail(${jsString(body.text)},${jsString(body.html ?: "")},${enabled && startBeforePrefill});"

@Composable
internal fun PlainMailTextEditor(
    body: String,
    placeholder: String,
    enabled: Boolean,
    onChange: (MailEditorBody) -> Unit,
    modifier: Modifier,
    startBeforePrefill: Boolean,
) {
    val focus = remember { FocusRequester() }
    var value by remember { mutableStateOf(TextFieldValue(body)) }
    // When the caller's body no longer matches the local text, the body text wins and the old
    // selection is kept; otherwise the local value is used unchanged.
    val field = if (value.text == body) value else TextFieldValue(body, value.selection)

    // Keyed on Unit, so it runs once on entry and a later change to enabled never refocuses.
    LaunchedEffect(Unit) {
        if (enabled && startBeforePrefill) focus.requestFocus()
    }

    // onChange fires only when the text differs from body, so selection-only edits do not notify
    // the caller, and html is always empty.
    OutlinedTextField(
        value = field,
        onValueChange = {
            value = it
            if (it.text != body) onChange(MailEditorBody(text = it.text, html = ""))
        },
        modifier = modifier.focusRequester(focus),
        enabled = enabled,
        placeholder = { Text(placeholder) },
    )
}
