/*
 * Handles an interrupted push-delete. A confirmed operation is checked against its payload and
 * reported as completed, and any other state goes back to progress.
 */
package de.teltedex.caldavmail.domain

/**
 * Liefert bei bestätigtem Löschvorgang das Ergebnis ohne erneute Ausführung; andernfalls wird der
 * Vorgang fortgesetzt.
 */
suspend fun recoverDavDeviceCalendarPushDeleteCompletion(
    delete: DavDeviceCalendarPushDelete,
    id: String,
    opId: String,
): DavDeviceCalendarPushDeleteResult {
    val binding = delete.current(id)
    // single throws if no operation, or more than one, has this id.
    val op = binding.operations.single { it.id == opId }
    if (op.state != DavDeviceOperationState.CONFIRMED) return delete.progress(id, opId, false)
    val payload = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
    // The confirmed operation must be a push-delete for this binding's source, with the server
    // copy gone and the native side confirmed.
    require(
        op.kind == DavDeviceOperationKind.PUSH_DELETE &&
            payload.native.source == binding.source &&
            payload.serverGone &&
            payload.nativeState == DavDeviceOperationState.CONFIRMED,
    )
    return DavDeviceCalendarPushDeleteResult.Completed(binding)
}
