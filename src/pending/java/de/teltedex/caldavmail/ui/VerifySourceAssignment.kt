package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * Liest die Zuordnung der Quelle erneut und trennt sie nur, wenn sie unveraendert ist.
 */
private suspend fun verifySourceAssignment(
  allBooks: List<BookSelection>,
  cloud: MorgaCloudController,
  assignment: SourceAssignment,
  choice: ContactSourceChoice,
) {
  // A changed or removed assignment throws, so an outdated snapshot is never unlinked.
  if (sourceAssignment(allBooks, choice) != assignment) {
    throw IllegalStateException("contacts.migration_source_changed")
  }
  // Reached only when the re-read assignment equals the given one.
  unlink(cloud, assignment)
}
