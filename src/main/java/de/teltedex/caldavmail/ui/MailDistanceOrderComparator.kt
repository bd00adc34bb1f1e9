package de.teltedex.caldavmail.ui

import java.util.Comparator

/** Orders mails by the distance of their list position from the selected index. */
class MailDistanceOrderComparator(
    private val mails: List<PreviewMail>,
    private val selectedIndex: Int,
) : Comparator<PreviewMail> {
    /**
     * With selectedIndex 2, indices 2, 1, 3 give distances 0, 1, 1. Indices 1 and 3 tie, so a
     * stable sort keeps their input order.
     */
    override fun compare(a: PreviewMail, b: PreviewMail): Int =
        compareValues(
            kotlin.math.abs(mails.indexOf(a) - selectedIndex),
            kotlin.math.abs(mails.indexOf(b) - selectedIndex),
        )
}
