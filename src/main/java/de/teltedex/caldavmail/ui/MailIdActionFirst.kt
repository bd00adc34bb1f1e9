/*
 * A callback object that passes the captured mail's id to the captured action.
 */
package de.teltedex.caldavmail.ui

internal class MailIdActionFirst(
    private val action: (String) -> Unit,
    private val mail: PreviewMail,
) : () -> Unit {
    override fun invoke() {
        action(mail.id)
    }
}
