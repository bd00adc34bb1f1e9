/*
 * Models the outcomes a device operation can report as a sealed set of immutable values, so a when
 * over a receipt can be checked exhaustively without an else branch.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceReceipt {
    data class ContainerCreated(val provider: DavDeviceProvider) : DavDeviceReceipt
    data class Upserted(val mapping: DavDeviceMapping) : DavDeviceReceipt
    data class CalendarResourceUpserted(
        val resourceId: String,
        val mappings: List<DavDeviceMapping>,
    ) : DavDeviceReceipt
    data class CalendarResourcePushed(
        val resourceId: String,
        val original: CalendarOriginalReference,
        val remoteVersion: String,
    ) : DavDeviceReceipt
    /**
     * Holds the same fields as CalendarResourcePushed; only the type tells the two cases apart.
     */
    data class CalendarResourceCreated(
        val resourceId: String,
        val original: CalendarOriginalReference,
        val remoteVersion: String,
    ) : DavDeviceReceipt
    data class CalendarResourceDeleted(val resourceId: String) : DavDeviceReceipt
    data class CalendarDirectionConfigured(val marker: String) : DavDeviceReceipt
    data class ResourceDeleted(val entityKey: String) : DavDeviceReceipt
    /**
     * Carries no data, so one shared instance stands for every such result.
     */
    data object ContainerAbsent : DavDeviceReceipt
    data class NotApplied(val reasonKey: String) : DavDeviceReceipt
}
