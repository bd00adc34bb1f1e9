/*
 * Binds one mail to a swipe callback, so the caller supplies only the boolean, which is passed on
 * as left.
 */
package de.teltedex.caldavmail.ui

internal class MailSwipeHandler(
    private val onSwipe: (PreviewMail, Boolean) -> Unit,
    private val mail: PreviewMail,
) : (Boolean) -> Unit {
    override fun invoke(left: Boolean) {
        onSwipe(mail, left)
    }
}
