/*
 * Builds the plain-text and HTML bodies for replies and quoted messages, and swaps the automatic
 * signature when the sender alias or account changes. replyMailDraft works out the recipients and
 * gets its body from quotedMail, which lays text out through quotedMailBody and HTML through
 * formattedQuote and plainMailHtml. replaceAutomaticSignature recognises a quote only by the exact
 * layout that quotedMailBody writes: three newlines, an optional signature plus a blank line, then
 * a marker line. Any change to that layout must be made on both sides.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailAlias
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * Holds one marker per MorgaLanguage entry, built from the same text as quotedMailBody's header
 * line, so a quote is recognised whatever language wrote it.
 */
private val originalMessageMarkers: List<String> =
    MorgaLanguage.entries.map { language ->
        val i18n = MorgaI18n(language)
        "--- ${i18n.text("mail.original_message")} ---"
    }

/**
 * Returns the draft only when both accountKey and encodedMime are blank, otherwise null.
 */
fun MailDraft.automaticSignatureTemplate(): MailDraft? = takeIf {
    it.accountKey.isBlank() && it.encodedMime.isBlank()
}

internal fun AccountDraft?.signatureFor(kind: ComposeSignatureKind) =
    if (usesSignature(this, kind)) this?.signature.orEmpty() else ""

/**
 * A null account, a null HTML signature and a blank one all give null, so callers get one value
 * for "no HTML signature".
 */
internal fun AccountDraft?.signatureHtmlFor(kind: ComposeSignatureKind): String? {
    if (this == null) return null
    return signatureHtml?.takeIf { it.isNotBlank() && usesSignature(this, kind) }
}

/**
 * A null account or a null signatureUsage turns the signature off for every kind.
 */
private fun usesSignature(account: AccountDraft?, kind: ComposeSignatureKind): Boolean {
    val usage = account?.signatureUsage ?: return false
    return when (kind) {
        ComposeSignatureKind.NEW -> usage.newMail
        ComposeSignatureKind.REPLY -> usage.reply
        ComposeSignatureKind.FORWARD -> usage.forward
    }
}

internal fun replyMailDraft(
    account: AccountDraft?,
    subject: String,
    original: LoadedMessageContent,
    i18n: MorgaI18n,
    replyAll: Boolean = false,
): MailDraft {
    val headers = checkNotNull(original.headers)
    val from = headers.from.mailboxesOf().ifEmpty { original.senderAddress.mailboxesOf() }
    val originalTo = headers.to.mailboxesOf()
    // Own addresses are trimmed, lowercased and stripped of blanks; the recipients they are
    // checked against are lowercased too.
    val ownAddresses = account?.let { draft ->
        listOf(draft.emailAddress)
            .plus(draft.mailAliases.map { it.address })
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }.orEmpty()
    val originalRecipientsWithoutMailbox = originalTo.filterNot {
        it.lowercase() in ownAddresses
    }
    // When we sent the original and it had other recipients, the reply goes back to them, not to
    // ourselves. For example, From me@x To a@y gives To a@y.
    val ownSentMessage = from.any { address ->
        address.lowercase() in ownAddresses
    } && originalRecipientsWithoutMailbox.isNotEmpty()
    val primary = if (ownSentMessage) {
        originalRecipientsWithoutMailbox
    } else {
        headers.replyTo.mailboxesOf().ifEmpty { from }
    }
    // For reply-all, own addresses seed the set so they drop out of To and Cc. Because add returns
    // false on a repeat, each address appears once, case-insensitively, and nothing in To repeats
    // in Cc.
    val seen = if (replyAll) ownAddresses.toMutableSet() else mutableSetOf()
    val to = (if (replyAll) primary + originalTo else primary)
        .filter { seen.add(it.lowercase()) }
    val cc = if (replyAll) {
        headers.cc.mailboxesOf().filter { seen.add(it.lowercase()) }
    } else {
        emptyList()
    }
    val quotedMail = quotedMail(account, ComposeSignatureKind.REPLY, original, i18n)
    return MailDraft(
        to = to.joinToString(", "),
        cc = cc.joinToString(", "),
        subject = replySubject(subject),
        body = quotedMail.text,
        bodyHtml = quotedMail.html,
        inReplyTo = headers.messageId.orEmpty(),
        references = headers.replyReferences,
    )
}

internal fun quotedMail(
    account: AccountDraft?,
    kind: ComposeSignatureKind,
    original: LoadedMessageContent,
    i18n: MorgaI18n,
): MailEditorBody {
    val headers = checkNotNull(original.headers)
    // Only the text body gets the plain signature. The HTML quote is built without one and loses
    // its three leading newlines, because formattedQuote adds its own spacing. The HTML is
    // non-null only when an HTML signature applies.
    val text = quotedMailBody(account.signatureFor(kind), headers, original.text, i18n)
    val html = account.signatureHtmlFor(kind)?.let { signatureHtml ->
        formattedQuote(
            signatureHtml,
            quotedMailBody("", headers, original.text, i18n).removePrefix("\n\n\n"),
        )
    }
    return MailEditorBody(text, html)
}

private fun formattedQuote(signatureHtml: String, quote: String): String =
    "${plainMailHtml("\n\n")}$signatureHtml${plainMailHtml("\n$quote")}"

/**
 * Turns CR LF and lone CR into LF, escapes & first so later entities are not escaped twice, and
 * wraps each line in a paragraph. For example, "a\n\nb" becomes "<p>a</p><p><br></p><p>b</p>".
 */
internal fun plainMailHtml(text: String): String = text
    .replace("\r\n", "\n")
    .replace('\r', '\n')
    .split("\n")
    .joinToString(separator = "") { line ->
        line
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .ifEmpty { "<br>" }
            .let { "<p>$it</p>" }
    }

internal fun composeBodyWithAlias(
    original: MailDraft,
    alias: MailAlias?,
    account: AccountDraft?,
): MailEditorBody {
    // Without an alias, the body and HTML come back unchanged.
    if (alias == null) return MailEditorBody(original.body, original.bodyHtml)
    return replaceAutomaticSignature(original, account) { kind ->
        MailEditorBody(
            text = if (usesSignature(account, kind)) alias.signature.orEmpty() else "",
            html = alias.signatureHtml?.takeIf {
                it.isNotBlank() && usesSignature(account, kind)
            },
        )
    }
}

internal fun composeBodyWithAccount(
    original: MailDraft,
    previous: AccountDraft?,
    next: AccountDraft,
): MailEditorBody = replaceAutomaticSignature(original, previous) { kind ->
    MailEditorBody(next.signatureFor(kind), next.signatureHtmlFor(kind))
}

// Swaps the previous account's automatically inserted signature for the one returned by replacementFor.
private fun replaceAutomaticSignature(
    original: MailDraft,
    previous: AccountDraft?,
    replacementFor: (ComposeSignatureKind) -> MailEditorBody,
): MailEditorBody {
    // The subject prefix decides whether a quote would have used the forward or the reply
    // signature setting.
    val quoteKind = if (
        original.subject.startsWith("Fwd:", ignoreCase = true) ||
        original.subject.startsWith("Wg:", ignoreCase = true)
    ) {
        ComposeSignatureKind.FORWARD
    } else {
        ComposeSignatureKind.REPLY
    }
    val previousQuoteSignature = previous.signatureFor(quoteKind).trimEnd()
        .takeIf { it.isNotEmpty() }
    val originalPrefix = previousQuoteSignature?.let { "$it\n\n" }.orEmpty()
    // This is the start of a body that quotedMailBody made with the previous signature. The rest
    // counts as a quote only when it begins with a marker line.
    val marker = "\n\n\n$originalPrefix"
    val quoted = original.body.takeIf { it.startsWith(marker) }?.let { body ->
        body.removePrefix(marker).takeIf { candidate ->
            originalMessageMarkers.any { candidate.startsWith("$it\n") }
        }
    }
    // If the body is not a quote, the NEW signature setting applies.
    val kind = quoted?.let { quoteKind } ?: ComposeSignatureKind.NEW
    val replacement = replacementFor(kind)
    val signature = replacement.text.trimEnd()
    val replacementSignatureHtml = replacement.html
    val oldSignature = previous.signatureFor(kind).trimEnd()
    val oldPrefix = oldSignature.takeIf { it.isNotEmpty() }?.let { "\n\n\n$it" }.orEmpty()
    val newPrefix = signature.takeIf { it.isNotEmpty() }?.let { "\n\n\n$it" }.orEmpty()
    if (quoted != null) {
        val replacementText =
            "\n\n\n${signature.takeIf { it.isNotEmpty() }?.plus("\n\n").orEmpty()}$quoted"
        val replacementHtml = replacementSignatureHtml?.let { formattedQuote(it, quoted) }
        return MailEditorBody(replacementText, replacementHtml)
    }
    // A body that is only the old signature block is replaced whole by the new block.
    if (original.body == oldPrefix) {
        return MailEditorBody(
            text = newPrefix,
            html = replacementSignatureHtml?.let { plainMailHtml("\n\n") + it },
        )
    }
    // The old signature is stripped only when a newline follows it. For example,
    // "\n\n\nSig\nHello" gives "Hello", and the result is "Hello\n\nNewSig".
    val userBody = if (oldPrefix.isNotEmpty() && original.body.startsWith("$oldPrefix\n")) {
        original.body.removePrefix(oldPrefix).trimStart('\n')
    } else {
        original.body
    }
    // Existing HTML is kept only when the text was not changed. Otherwise it is rebuilt from plain
    // text, or it stays null when no signature applies.
    val retainedUserBodyHtml = original.bodyHtml?.takeIf {
        userBody == original.body
    }
    val replacementHtml = when {
        replacementSignatureHtml != null ->
            (retainedUserBodyHtml ?: plainMailHtml(userBody)) + plainMailHtml("\n") + replacementSignatureHtml

        retainedUserBodyHtml != null && signature.isNotEmpty() -> {
            retainedUserBodyHtml + plainMailHtml("\n$signature")
        }

        else -> retainedUserBodyHtml
    }
    return MailEditorBody(
        text = if (signature.isEmpty()) userBody else "$userBody\n\n$signature",
        html = replacementHtml,
    )
}

internal fun quotedMailBody(
    signature: String,
    headers: MailHeaderDetails,
    text: String,
    i18n: MorgaI18n,
) = buildString {
    // The three leading newlines leave room above the quote for typing, and both quotedMail and
    // replaceAutomaticSignature depend on this exact prefix.
    append("\n\n\n")
    if (signature.isNotBlank()) append(signature.trimEnd()).append("\n\n")
    append("--- ").append(i18n.text("mail.original_message")).append(" ---\n")
    appendHeader(i18n, "mail.from_label", headers.from)
    appendHeader(i18n, "compose.to", headers.to)
    appendHeader(i18n, "compose.cc", headers.cc)
    appendHeader(i18n, "mail.date_label", headers.date)
    appendHeader(i18n, "compose.subject", headers.subject)
    // Reply-To is shown only when it is set and differs from From.
    if (headers.replyTo.isNotBlank() && headers.replyTo != headers.from) {
        appendHeader(i18n, "mail.reply_to_label", headers.replyTo)
    }
    append('\n').append(text)
}

/**
 * Keeps only the non-blank email parts of the mailboxes that readerMailboxes parses.
 */
private fun String.mailboxesOf(): List<String> = readerMailboxes(this)
    .map(ReaderMailbox::email)
    .filter(String::isNotBlank)

private fun StringBuilder.appendHeader(i18n: MorgaI18n, key: String, value: String) {
    append(i18n.text(key)).append(": ")
    // Folded header lines, meaning a line break plus any indentation after it, collapse into one
    // space so each header stays on a single line.
    append(value.replace(Regex("[\\r\\n]+[ \\t]*"), " ")).append('\n')
}
