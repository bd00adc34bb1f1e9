package de.teltedex.caldavmail.domain

/** Opt-in preference: remember addresses of mailed people in the collected book. */
const val COLLECT_MAIL_ADDRESSES_PREFERENCE = "collect-mail-addresses"

/** Stable id of the collected-addresses book. */
const val COLLECTED_MAIL_BOOK_ID = "collected-mail-addresses"

/**
 * The recipients of an outgoing draft worth remembering: every address from the
 * to, cc, and bcc lines except blanks and the account's own address.
 *
 * @param draft The outgoing message.
 * @param ownAddress The sending account's address.
 * @return The collectible recipients, in line order.
 */
fun recipientsToCollect(draft: MailDraft, ownAddress: String): List<MailRecipient> =
    listOf(draft.to, draft.cc, draft.bcc)
        .flatMap(::parseOutgoingRecipients)
        .filter { it.address.isNotBlank() && !it.address.equals(ownAddress, ignoreCase = true) }

/**
 * Collects the recipients of a just-sent mail into the language-named collected
 * book — only while the collect preference is on.
 *
 * @param account The account the mail was sent from (used for the own address).
 * @param draft The message that was sent.
 */
suspend fun collectSentMailAddresses(account: AccountDraft, draft: MailDraft) {
    val preferences = defaultPreferencesStore()
    // Only the exact string "true" enables collecting, so a missing or other value leaves it off.
    if (preferences.loadUiValue(COLLECT_MAIL_ADDRESSES_PREFERENCE) != "true") return
    // The own address is dropped case-insensitively, along with blank addresses.
    val recipients = recipientsToCollect(draft, account.emailAddress)
    // Returning here when nothing is left skips the language lookup and the repository write.
    if (recipients.isEmpty()) return
    val language = defaultLanguageStore().load()
    // Every language other than German gets the English book name.
    val bookName = if (language == MorgaLanguage.GERMAN) "Gesammelte Adressen" else "Collected Addresses"
    defaultAddressBookRepository().collectMailRecipients(bookName, recipients)
}
