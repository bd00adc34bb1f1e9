/*
 * Previews vCard 4 conversion through the protocol upgrader and compares vCard 4 cards.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.VCardUpgrade

fun previewVCard4Upgrade(card: VCardDocument): VCardUpgradePreview = try {
    card.validate()
    val result = VCardUpgrade.prepare(card.raw)
    // Blank converted output is treated as having no conversion.
    VCardUpgradePreview(result.converted().takeIf(String::isNotBlank)?.let(::VCardDocument), result.problems(), result.alreadyCurrent())
} catch (_: Exception) {
    // Any validation or preparation error yields only "invalid".
    VCardUpgradePreview(null, listOf("invalid"), false)
}

fun equivalentVCard4(expected: VCardDocument, observed: VCardDocument): Boolean =
    VCardUpgrade.equivalent(expected.raw, observed.raw)
