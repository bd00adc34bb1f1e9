/*
 * Runs the given suspending onRefresh once and returns when it completes.
 */
package de.teltedex.caldavmail.ui

suspend fun refreshAsConflictAction(
  onRefresh: suspend () -> Unit,
) {
  onRefresh()
}
