/*
 * Read-only holder setting an old master key and rows beside a new master and rows, with separate
 * frame maps and an inventory version.
 */
package de.teltedex.caldavmail.domain

class DavCalendarFollowingSplitGraph(
    val oldMasterKey: String,
    val oldRows: Map<String, DavDeviceCalendarRow>,
    val newMaster: DavDeviceCalendarRow,
    val newRows: Map<String, DavDeviceCalendarRow>,
    val oldFrames: Map<String, String>,
    val newFrames: Map<String, String>,
    val providerInventoryVersion: String,
)
