/*
 * Plans and runs the upgrade of address-book contacts to vCard 4. Planning previews each contact,
 * marks conflicting ones with a "conflict" problem, and rejects duplicate ids or a changed UID.
 * Running it revalidates, hands the caller a backup of the original raw cards, and revalidates
 * again. It then saves the items that need a write, flushes once if anything was saved, and
 * verifies only the saved items. Errors on single items become failure or PENDING entries, while
 * cancellation is rethrown.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

fun planContactVCardUpgrade(contacts: List<AddressBookContact>): ContactUpgradePlan {
    // Ids key the result maps, so each one must be unique.
    require(contacts.map(AddressBookContact::id).distinct().size == contacts.size) {
        "contacts.upgrade_changed"
    }
    return ContactUpgradePlan(
        items = contacts.map { contact ->
            val preview = if (contact.conflict) {
                VCardUpgradePreview(converted = null, problems = listOf("conflict"), alreadyCurrent = false)
            } else previewVCard4Upgrade(contact.card)
            // A converted card must keep the contact's UID, or planning fails.
            preview.converted?.let { require(it.uid == contact.card.uid) { "contacts.upgrade_changed" } }
            ContactUpgradeItem(contact, preview)
        },
    )
}

fun originalVCardUpgradeBackup(items: List<ContactUpgradeItem>): ByteArray {
    // The combined backup is capped at 32 MiB.
    var size = 0L
    return items.fold(ByteArray(0)) { accumulated, item ->
        val raw = item.contact.card.raw
        // This counts characters and runs before encoding, so the byte check below is still
        // needed.
        require(size + raw.length <= 33_554_432L) { "contacts.upgrade_backup_too_large" }
        // Each card must end with a line break, so "END:VCARD" becomes "END:VCARD\r\n" and a
        // trailing lone CR gets only LF.
        val terminator = when {
            raw.endsWith('\n') -> ""
            raw.endsWith('\r') -> "\n"
            else -> "\r\n"
        }
        accumulated + (raw + terminator).encodeToByteArray().also {
            size += it.size.toLong()
            require(size <= 33_554_432L) { "contacts.upgrade_backup_too_large" }
        }
    }
}

suspend fun executeContactVCardUpgrade(
    plan: ContactUpgradePlan,
    actions: ContactUpgradeActions,
): ContactUpgradeResult {
    require(plan.canApply) { "contacts.upgrade_not_ready" }
    actions.revalidate(plan.items)
    // False means the backup did not happen, so nothing is written.
    if (!actions.backup(originalVCardUpgradeBackup(plan.items))) {
        return ContactUpgradeResult(saved = emptyList(), verified = emptyMap(), failures = emptyMap(), backupCancelled = true)
    }
    actions.revalidate(plan.items)

    val saved = mutableListOf<String>()
    val failures = mutableMapOf<String, String>()
    plan.items.filter(ContactUpgradeItem::needsWrite).forEach { item ->
        try { actions.save(item); saved += item.contact.id } catch (exception: CancellationException) { throw exception } catch (_: Exception) { failures[item.contact.id] = "contacts.upgrade_unconfirmed" }
    }
    if (saved.isNotEmpty()) {
        // A flush error is ignored here, and verification reports the outcome.
        try { actions.flush() } catch (exception: CancellationException) { throw exception } catch (_: Exception) { }
    }
    // Only saved items are verified, and a verify error counts as PENDING.
    val verified = plan.items.filter { it.contact.id in saved }.associate { item ->
        item.contact.id to try { actions.verify(item) } catch (exception: CancellationException) { throw exception } catch (_: Exception) { ContactUpgradeVerification.PENDING }
    }
    return ContactUpgradeResult(saved = saved, verified = verified, failures = failures)
}
