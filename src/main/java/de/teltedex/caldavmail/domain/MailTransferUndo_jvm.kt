/*
 * Maps IMAP protocol action results into domain types and maps domain transfer targets back into
 * protocol ones. Single results and batch results both pass their transfer targets through the
 * same private converter.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageActionService
import de.teltedex.caldavmail.protocol.MessageActionResult as ProtocolMessageActionResult
import de.teltedex.caldavmail.protocol.MessageActionResult.TransferTarget as ProtocolTransferTarget

/**
 * Protocol targets expose accessor methods rather than Kotlin properties, hence the calls.
 */
private fun ProtocolTransferTarget.toMailTransferTarget(): MailTransferTarget {
    return MailTransferTarget(
        mailboxId = mailboxId(),
        uidValidity = uidValidity(),
        uid = uid()
    )
}

fun MailTransferTarget.toProtocolTarget(): ProtocolTransferTarget {
    return ProtocolTransferTarget(
        mailboxId,
        uidValidity,
        uid
    )
}

fun ProtocolMessageActionResult.toMessageActionResult(): MessageActionResult {
    return MessageActionResult(
        isRemoved,
        isRead,
        transferTarget?.toMailTransferTarget()
    )
}

fun ImapMessageActionService.BatchResult.toMailBatchResult(): MailBatchResult {
    return MailBatchResult(
        succeeded(),
        failed(),
        lastFailure(),
        uncertain(),
        transferTargets().mapValues { (_, target) ->
            target.toMailTransferTarget()
        }
    )
}
