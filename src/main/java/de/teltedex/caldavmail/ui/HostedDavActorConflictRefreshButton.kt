/*
 * Invokes onRefresh once, suspending the caller; exceptions from the lambda propagate unchanged.
 */
package de.teltedex.caldavmail.ui

suspend fun refreshFromRefreshButton(
  onRefresh: suspend () -> Unit,
) {
  onRefresh()
}
