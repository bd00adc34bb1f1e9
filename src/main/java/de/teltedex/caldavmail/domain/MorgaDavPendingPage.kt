/*
 * Carries one page of changes, with hasMore and nextAfter for continuing.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingPage(
  val epoch: Long,
  val currentRevision: Long,
  val changes: List<MorgaDavRawResource>,
  val hasMore: Boolean,
  val nextAfter: Long,
)
