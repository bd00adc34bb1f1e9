/*
 * Always passes the captured mail's id to onToggleSelection, with no mode check.
 */
package de.teltedex.caldavmail.ui

internal class ToggleMailSelection(
    private val onToggleSelection: (String) -> Unit,
    private val mail: PreviewMail,
) : () -> Unit {
    override fun invoke() {
        onToggleSelection(mail.id)
    }
}
