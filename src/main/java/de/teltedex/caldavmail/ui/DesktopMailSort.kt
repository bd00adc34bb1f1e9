/*
 * Keeps the mail list's sort column and direction, works out the next state when a column is
 * picked, and orders PreviewMail lists by it.
 */
package de.teltedex.caldavmail.ui

data class DesktopMailSort(
    val column: DesktopMailColumn = DesktopMailColumn.DATE,
    val descending: Boolean = true,
) {
    /**
     * Picking the current column again flips the direction; a new column starts descending only
     * for DATE or ATTACHMENTS, so switching from DATE to SUBJECT gives ascending.
     */
    fun by(next: DesktopMailColumn): DesktopMailSort = DesktopMailSort(
        column = next,
        descending = if (next == column) !descending
        else next == DesktopMailColumn.DATE || next == DesktopMailColumn.ATTACHMENTS,
    )

    fun apply(mails: List<PreviewMail>): List<PreviewMail> {
        val comparator = when (column) {
            DesktopMailColumn.CORRESPONDENT -> {
                // Leading quote characters are stripped so quoted names sort among unquoted ones.
                compareBy<PreviewMail> { alphabeticalSortKey(it.listCorrespondents.trimStart('"')) }
            }
            DesktopMailColumn.SUBJECT -> compareBy<PreviewMail> { alphabeticalSortKey(it.subject) }
            DesktopMailColumn.FOLDER -> compareBy<PreviewMail> { alphabeticalSortKey(it.folderLabel) }
            DesktopMailColumn.DATE -> compareBy<PreviewMail> { it.timestamp }
            DesktopMailColumn.ATTACHMENTS -> compareBy<PreviewMail> { it.attachmentBytes }
        }.let { if (descending) it.reversed() else it }
        // Mails without attachments always come after those with attachments.
        val final = if (column == DesktopMailColumn.ATTACHMENTS) {
            // Because false sorts before true and this key sits outside the reversed comparator,
            // null sizes go last in both directions.
            compareBy<PreviewMail> { it.attachmentBytes == null }.then(comparator)
        } else {
            comparator
        }
        // sortedWith is stable, so mails with equal keys keep their input order.
        return mails.sortedWith(final)
    }
}
