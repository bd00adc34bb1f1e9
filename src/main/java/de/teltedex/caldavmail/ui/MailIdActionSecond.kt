/*
 * Same shape as MailIdActionFirst: invoking it calls the action with the captured mail's id.
 */
package de.teltedex.caldavmail.ui

internal class MailIdActionSecond(
    private val action: (String) -> Unit,
    private val mail: PreviewMail,
) : () -> Unit {
    override fun invoke() {
        action(mail.id)
    }
}
