/*
 * A click handler for one mail that sends its id to onToggleSelection in selection mode and to
 * onSelect otherwise. The mode is fixed when the object is built.
 */
package de.teltedex.caldavmail.ui

internal class SelectMailAction(
    private val selectionMode: Boolean,
    private val onToggleSelection: (String) -> Unit,
    private val mail: PreviewMail,
    private val onSelect: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            onToggleSelection(mail.id)
        } else {
            onSelect(mail.id)
        }
    }
}
