/*
 * Counts of downloaded records, uploaded records and conflicts for one sync run.
 */
package de.teltedex.caldavmail.domain

data class CollectionSyncResult(val downloaded: Int, val uploaded: Int, val conflicts: Int)
