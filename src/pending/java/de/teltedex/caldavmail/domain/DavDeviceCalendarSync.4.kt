package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class DavDeviceCalendarSync(
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
    private val containers: DavDeviceContainers,
) {
    companion object

    // Reports confirmed server-delivered replies whose organizer delivery failed or could not be checked.
    private suspend fun addReplyDeliveryProblems(
        binding: DavDeviceBinding,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
    ) {
        val replyPushes = binding.operations
            .filter { operation ->
                operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    operation.state == DavDeviceOperationState.CONFIRMED
            }
            .mapNotNull { operation ->
                runCatching {
                    // Payloads that fail to decode are dropped, not reported.
                    DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                }.getOrNull()
                    ?.takeIf { payload -> payload.reply != null }
                    ?.let { payload -> operation to payload }
            }
            .groupBy { push -> push.second.resourceId }

        replyPushes.forEach { (resourceId, pushes) ->
            val (operation, payload) = pushes.last()
            val reply = payload.reply!!
            if (reply.agent != DavCalendarReplyAgent.SERVER) {
                return@forEach
            }

            // singleOrNull yields null when several confirmed keeps match the resource, so
            // duplicates are treated like no keep.
            val keep = binding.calendarKeeps.singleOrNull { kept ->
                kept.snapshot.resourceId == resourceId &&
                    kept.state == DavDeviceOperationState.CONFIRMED
            }
            // A keep whose snapshot shows the resource gone remotely means there is nothing to
            // check delivery against, so no problem is reported.
            if (keep != null && keep.snapshot?.remotePresent == false) {
                return@forEach
            }
            // Evidence from mappings is used only when all mappings of the resource agree on one
            // original; conflicting originals give null.
            var evidence = binding.mappings
                .filter { mapping -> mapping.resourceId == resourceId }
                .mapNotNull { mapping -> mapping.original }
                .distinct()
                .singleOrNull()
            evidence = when {
                // While the push still awaits its echo, only the push result can serve as
                // evidence; without it the resource is skipped rather than checked against stale
                // data.
                davCalendarPushNeedsEcho(binding, operation) -> {
                    payload.result ?: return@forEach
                }
                keep != null -> keep.snapshot?.remoteOriginal ?: evidence ?: return@forEach
                else -> evidence ?: return@forEach
            }

            try {
                val loaded = originals.load(evidence)
                if (davCalendarOrganizerDeliveryFailed(loaded.text, reply.actor)) {
                    problems += problem(
                        "reply_delivery_failed",
                        resourceId,
                        operation.id,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                problems += problem(
                    "reply_status_unavailable",
                    resourceId,
                    operation.id,
                )
            }
        }
    }

    private suspend fun containerReady(
        binding: DavDeviceBinding,
        problems: MutableList<DavDeviceCalendarSyncProblem>,
    ): Boolean {
        // A container bound to another device key counts as unavailable for this device.
        if (!containers.supported || containers.deviceKey != deviceKey) {
            problems += problem("device_unavailable")
            return false
        }
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
            problems += problem("permission_required")
            return false
        }
        val current = containers.inspect(binding)
        if (!current.ready || current.provider != binding.provider) {
            problems += problem("container_changed")
            return false
        }
        return true
    }
}
