/*
 * Checks replyMailDraft. Reply-all drops the user's own address from To and Cc whatever its case,
 * sets the Re: subject and In-Reply-To, and quotes the body. A reply to a message the user sent
 * goes to that message's recipients.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.MorgaLanguage
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class QuotedMailTest {
    private val me = AccountDraft("me@localhost", "me", "secret", "localhost", 993, "localhost", 465, "")
    private val i18n = MorgaI18n(MorgaLanguage.ENGLISH)

    /**
     * A loaded message with body Hello, subject Plan and message id <1@x>; only the address
     * headers vary.
     */
    private fun mail(from: String, to: String, cc: String) = LoadedMessageContent(
        "Hello", false, false, emptyList(),
        headers = MailHeaderDetails(from, to, cc, "", "Plan", messageId = "<1@x>"),
    )

    @Test
    fun replyAllLeavesOutOwnAddressAndQuotesTheMessage() {
        val draft = replyMailDraft(me, "Plan", mail("A <a@x>", "me@localhost, b@x", "ME@localhost, c@x"), i18n, replyAll = true)
        // The sender a@x plus To without me@localhost gives a@x, b@x; the display name A is
        // dropped.
        assertEquals("a@x, b@x", draft.to)
        // ME@localhost is removed despite its different case, leaving c@x.
        assertEquals("c@x", draft.cc)
        assertEquals("Re: Plan", draft.subject)
        assertEquals("<1@x>", draft.inReplyTo)
        assertTrue("Hello" in draft.body)
    }

    @Test
    fun replyToOwnSentMessageGoesToItsRecipients() {
        val draft = replyMailDraft(me, "Plan", mail("me@localhost", "b@x", ""), i18n)
        assertEquals("b@x", draft.to)
    }
}
