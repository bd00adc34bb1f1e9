package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal class DavDeviceCalendarSourceReaderRemote(
    private val eventReader: AccountCalendarEventReader,
    private val selectedAccount: AccountDraft,
    private val selectedCalendar: CalendarCollection,
    private val operation: DavDeviceOperation,
    private val sourceReader: DavDeviceCalendarSourceReader,
    private val bindingId: String,
    private val binding: DavDeviceBinding,
    private val operationSource: DavDeviceSource,
) : DavDeviceCalendarRemote {
    /**
     * Set only by principal(); until it runs, every write checkpoint rejects because there is no
     * identity to compare against.
     */
    private var verified: CalendarPrincipalIdentity? = null

    /**
     * Runs inside the event reader's write call, right before the request goes out, so rights,
     * identity and reply sender are rechecked as late as possible. The binding is checked both
     * before and after beforeWrite, so a change made by that callback still aborts the write.
     */
    private suspend fun writeCheckpoint(
        beforeWrite: suspend () -> Unit,
        administrativeDelete: Boolean = false,
    ) {
        try {
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = true,
                administrativeDelete = administrativeDelete,
            )
            // The principal is reloaded here rather than trusted from principal(); a different
            // principal URL means the account now points at someone else and the push is refused.
            val identity = eventReader.loadPrincipalIdentity(selectedAccount, selectedCalendar)
            val before = verified
            if (before == null || identity.principalUrl != before.principalUrl) {
                throw DavDeviceCalendarPushRejected(
                    "device.calendar.push_rights",
                )
            }
            // The mailbox addresses must still match the verified principal's
            // exactly (case-insensitive), and the collection must stay a
            // writable calendar.
            val mailboxes = identity.mailboxAddresses.map { it.lowercase() }.toSet()
            val beforeMailboxes = before.mailboxAddresses.map { it.lowercase() }.toSet()
            if (mailboxes != beforeMailboxes ||
                identity.collectionIsCalendar != true ||
                identity.collectionWritable != true
            ) {
                throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
            }
            // A reply scheduled by the server requires the server to still
            // support auto scheduling right before the write.
            val reply = if (operation.kind == DavDeviceOperationKind.PUSH_UPSERT) {
                // Only upserts carry a push payload with a reply; other kinds never trigger the
                // scheduling or sender checks below.
                DavDeviceCalendarPushPayload.decode(operation.payloadReference).reply
            } else {
                null
            }
            if (reply?.agent == de.teltedex.caldavmail.domain.DavCalendarReplyAgent.SERVER) {
                // Any failure other than cancellation becomes a sync_unavailable rejection, so a
                // probe error is never treated as support. Cancellation is rethrown so coroutine
                // cancellation keeps working.
                val capable = try {
                    eventReader.supportsAutoScheduling(selectedAccount, selectedCalendar)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    throw DavDeviceCalendarPushRejected(
                        "device.calendar.sync_unavailable",
                    )
                }
                if (capable != true) {
                    throw DavDeviceCalendarPushRejected(
                        "device.calendar.reply_scheduling_changed",
                    )
                }
            }
            if (reply?.agent == DavCalendarReplyAgent.CLIENT) {
                val accounts = sourceReader.accounts()
                // singleOrNull rejects both a missing account and two accounts sharing the same
                // key, so the reply is never sent from an ambiguous sender.
                val sender = accounts.singleOrNull {
                    it.accountKey() == reply.mailAccountKey
                }
                // The sender must still exist, still support mail, and still own the reply actor
                // as its primary address or an alias, compared case-insensitively.
                if (
                    sender == null ||
                    !sender.supportsMail() ||
                    (
                        !sender.emailAddress.equals(reply.actor, ignoreCase = true) &&
                            sender.mailAliases.none {
                                it.address.equals(reply.actor, ignoreCase = true)
                            }
                        )
                ) {
                    throw DavDeviceCalendarPushRejected(
                        "device.calendar.reply_sender_missing",
                    )
                }
            }
            // beforeWrite runs only after every check has passed, so nothing it does happens for a
            // write that is going to be refused.
            beforeWrite()
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = true,
                administrativeDelete = administrativeDelete,
            )
        } catch (error: DavDeviceBindingChanged) {
            // Binding and source changes are mapped to one push rejection code so callers see a
            // single reason whichever side moved.
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarSourceChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
    }

    /**
     * Checkpoints before and after the fetch make sure the identity was read while the binding
     * stayed unchanged; only then is it stored as the reference for later writes.
     */
    override suspend fun principal(): CalendarPrincipalIdentity {
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        val identity = eventReader.loadPrincipalIdentity(selectedAccount, selectedCalendar)
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        verified = identity
        return identity
    }

    override suspend fun read(resourceId: String, context: String): CalDavResource? {
        // Called for its checks alone; the result is discarded, so a resource outside the bound
        // collection fails before any network call.
        davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        val received =
            eventReader.readOriginalResource(selectedAccount, selectedCalendar, resourceId, context)
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        return received
    }

    override suspend fun readOrNull(resourceId: String, context: String): CalDavResource? {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        val received =
            eventReader.findOriginalResource(selectedAccount, selectedCalendar, resourceId, context)
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
        return received
    }

    override suspend fun create(
        resourceId: String,
        proposal: String,
        context: String,
        beforeWrite: suspend () -> Unit,
    ): CalDavResource {
        // Only create and following operations may create resources; any other kind fails fast
        // with IllegalArgumentException.
        require(
            operation.kind == DavDeviceOperationKind.PUSH_CREATE ||
                operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING,
        )
        davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        try {
            // Early check with writable push required, mapped to a push rejection; the write
            // itself is guarded again by writeCheckpoint.
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = true,
            )
        } catch (error: DavDeviceBindingChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarSourceChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
        // The collection is passed as a writable calendar because writeCheckpoint confirms both
        // flags on the server right before the write.
        val collection = selectedCalendar.copy(isWritable = true)
        return eventReader.createOriginalResource(
            selectedAccount,
            collection,
            resourceId,
            proposal,
            context,
        ) { writeCheckpoint(beforeWrite) }.also {
            // The closing checkpoint does not require a writable collection, so a push that
            // already succeeded is not reported as failed just because rights dropped afterwards.
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = false,
            )
        }
    }

    override suspend fun delete(
        expected: CalDavResource,
        context: String,
        beforeWrite: suspend () -> Unit,
    ) {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, expected.href)
        // In a following operation, a delete is allowed only to undo the resource that the
        // operation itself created: the payload must be compensating with a recorded result, and
        // both the member identity and the etag identity must match the new version.
        val compensatingNewResource = operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
            DavCalendarFollowingPayload.decode(operation.payloadReference).let { payload ->
                payload.phase == DavCalendarFollowingPhase.COMPENSATING &&
                    payload.newResult != null &&
                    davDeviceCalendarMemberIdentity(binding.source.collectionId, expected.href) ==
                    davDeviceCalendarMemberIdentity(
                        binding.source.collectionId,
                        payload.intent.newResourceId,
                    ) &&
                    calendarMailEtagIdentity(expected.etag) ==
                    calendarMailEtagIdentity(payload.newVersion)
            }
        // Deletes for any other kind pass through; a following operation that is not such a
        // compensation is refused.
        require(compensatingNewResource || operation.kind != DavDeviceOperationKind.PUSH_FOLLOWING)
        try {
            // administrativeDelete is passed only for that compensation, so the checkpoint can
            // tell an undo apart from a user delete.
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = true,
                administrativeDelete = compensatingNewResource,
            )
        } catch (error: DavDeviceBindingChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        } catch (error: DavDeviceCalendarSourceChanged) {
            throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
        }
        val collection = selectedCalendar.copy(isWritable = true)
        eventReader.deleteOriginalResource(selectedAccount, collection, expected, context) {
            writeCheckpoint(
                beforeWrite = beforeWrite,
                administrativeDelete = compensatingNewResource,
            )
        }
        sourceReader.awaitOperationCheckpoint(
            bindingId,
            binding,
            operation,
            operationSource,
            selectedAccount = selectedAccount,
            requireWritablePushCollection = false,
        )
    }

    override suspend fun replace(
        expected: CalDavResource,
        replacement: String,
        context: String,
        beforeWrite: suspend () -> Unit,
    ): CalDavResource {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, expected.href)
        // Replace has no separate early check; the full checkpoint, including beforeWrite, runs
        // before the request is built, not inside the reader's write call.
        writeCheckpoint(beforeWrite)
        // Any upsert that carries a reply, whichever agent sends it, requires the server to return
        // a schedule partial status on replace.
        val serverRsvpReplacement = operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            DavDeviceCalendarPushPayload.decode(operation.payloadReference).reply != null
        val writable = selectedCalendar.copy(isWritable = true)
        return checkNotNull(if (!serverRsvpReplacement) {
            eventReader.replaceOriginalResource(
                selectedAccount,
                writable,
                expected,
                replacement,
                context,
            )
        } else {
            eventReader.replaceOriginalResource(
                selectedAccount,
                writable,
                expected,
                replacement,
                context,
                true,
            )
        }.also {
            sourceReader.awaitOperationCheckpoint(
                bindingId,
                binding,
                operation,
                operationSource,
                selectedAccount = selectedAccount,
                requireWritablePushCollection = false,
            )
        })
    }
}
