/*
 * Builds contact sort keys that ignore case, outer spaces and accents, by uppercasing, decomposing
 * and dropping marks.
 */
package de.teltedex.caldavmail.ui

import java.text.Normalizer
import java.util.Locale

private val combiningMarks = Regex("\\p{M}+")

internal fun alphabeticalSortKey(text: String): String =
    Normalizer.normalize(text.trim().uppercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(combiningMarks, "")
