/*
 * Retries a not-applied operation on a switched binding, rechecking its source and provider
 * revision before handing the retry to the bridge.
 */
package de.teltedex.caldavmail.domain

suspend fun retrySwitchedOperation(
    controller: DavDeviceCalendarDirectionController,
    id: String,
    generation: Long,
): DavDeviceBinding {
    val binding = controller.switching(id, generation)
    val operation = controller.op(binding)
    require(operation.state == DavDeviceOperationState.NOT_APPLIED)
    controller.sourceCheckpoint(binding, operation)
    val inventory = controller.contents.inventory(binding)
    // If the revision drifted, the reviewed change no longer matches and the retry is refused.
    if (inventory.revision != operation.expectedProviderVersion)
        throw DavDeviceCalendarDirectionReviewChanged()
    return controller.bridge.retry(binding, operation.id)
}
