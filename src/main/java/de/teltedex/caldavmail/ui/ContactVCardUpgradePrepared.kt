package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.VCardUpgradePreview
import de.teltedex.caldavmail.domain.originalVCardUpgradeBackup
import de.teltedex.caldavmail.domain.planContactVCardUpgrade

/**
 * Prepares the vCard upgrade plan for the selected contacts, running the backup step on
 * placeholder entries first.
 */
internal fun prepareContactUpgrade(
    selected: List<AddressBookContact>,
): ContactUpgradePlan {
        // Placeholder previews carry no problems and alreadyCurrent false, so the backup sees
        // every selected contact as pending.
        val entries = selected.map { ContactUpgradeItem(it, VCardUpgradePreview(null, emptyList(), false)) }
        // Runs before planning, so the backup is taken even if planning later throws.
        originalVCardUpgradeBackup(entries)
        return planContactVCardUpgrade(selected)
}
