package de.teltedex.caldavmail.ui

import java.util.Comparator

/** Orders mails by the distance of their list position from the selected index. */
class MailDistanceComparator(
    private val mails: List<PreviewMail>,
    private val selectedIndex: Int,
) : Comparator<PreviewMail> {
    override fun compare(a: PreviewMail, b: PreviewMail): Int {
        // A mail not in the list has index -1, so its distance is selectedIndex + 1. Each
        // comparison costs two linear index lookups.
        val firstDistance = kotlin.math.abs(mails.indexOf(a) - selectedIndex)
        val secondDistance = kotlin.math.abs(mails.indexOf(b) - selectedIndex)
        // Equal distances compare as 0, e.g. with selectedIndex 3, indices 1 and 5 tie at 2.
        return compareValues(firstDistance, secondDistance)
    }
}
