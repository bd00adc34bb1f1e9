/*
 * Checks mail folder requests, builds folder paths and updates stored preferences after a folder
 * is renamed, moved or deleted. validateMailFolderRequest rejects a bad request by throwing
 * IllegalArgumentException with a German message. remapFolderPath holds the path rule that
 * remapFolderPaths and afterFolderChange reuse. A folder is affected if it is the source or lies
 * below it, judged by the request's delimiter.
 */
package de.teltedex.caldavmail.domain

internal fun validateMailFolderRequest(
  account: AccountDraft,
  request: MailFolderRequest,
) {
  // The request must carry the key derived from the current account draft, so a request built for
  // another account fails.
  require(accountKey(account) == request.accountKey) {
    "Das Mailkonto hat sich geändert."
  }
  if (request.sourceId.isNotEmpty()) checkFolderId(request.sourceId)
  // CREATE checks only targetId; every other action needs a valid sourceId, so an empty source
  // fails there.
  if (request.action == MailFolderAction.CREATE) checkFolderId(request.targetId)
  else checkFolderId(request.sourceId)
  // INBOX matches in any case, so "inbox" is protected too.
  val protectedInbox = request.action in listOf(
    MailFolderAction.RENAME, MailFolderAction.MOVE, MailFolderAction.DELETE,
  ) && request.sourceId.equals("INBOX", ignoreCase = true)
  require(!protectedInbox) { "Der Posteingang kann nicht verändert werden." }
  if (request.action == MailFolderAction.RENAME || request.action == MailFolderAction.MOVE) {
    checkFolderId(request.targetId)
    require(request.sourceId != request.targetId) {
      "Quell- und Zielordner sind identisch."
    }
    if (request.delimiter.isNotEmpty()) {
      // With source "A" and delimiter "/", target "A/B" is rejected but "AB" passes.
      require(!request.targetId.startsWith("${request.sourceId}${request.delimiter}")) {
        "Ein Ordner kann nicht in einen eigenen Unterordner verschoben werden."
      }
    }
  }
}

internal fun mailFolderChildPath(
  parentId: String,
  name: String,
  delimiter: String,
): String {
  val clean = name.trim()
  // The trimmed name must be non-empty, free of control characters and free of the delimiter.
  require(clean.isNotEmpty() && clean.none { it.code < 0x20 || it.code == 0x7F } &&
    (delimiter.isEmpty() || delimiter !in clean)) {
    "Bitte einen einzelnen gültigen Ordnernamen eingeben."
  }
  val outbox = parentId == "morga-local-outbox"
  require(!outbox)
  require(parentId.isEmpty() || delimiter.isNotEmpty()) {
    "Dieses Konto unterstützt keine Unterordner."
  }
  return if (parentId.isEmpty()) clean
  else "${parentId.trimEnd { it in delimiter }}$delimiter$clean"
}

// Maps a folder path affected by a rename/move to its new path; deleted folders map to null.
internal fun MailFolderRequest.remapFolderPath(id: String): String? =
  when (action) {
    MailFolderAction.RENAME, MailFolderAction.MOVE, MailFolderAction.DELETE ->
      when {
        // With source "A" and delimiter "/", "A/B" is affected but "AB" is not; renaming to "C"
        // turns "A/B" into "C/B".
        id != sourceId &&
          (delimiter.isEmpty() || !id.startsWith("$sourceId$delimiter")) -> id
        action == MailFolderAction.DELETE -> null
        else -> targetId + id.removePrefix(sourceId)
      }
    else -> id
  }

/**
 * distinct drops duplicates when two paths map to the same new path.
 */
internal fun List<String>.remapFolderPaths(request: MailFolderRequest): List<String> =
  mapNotNull(request::remapFolderPath).distinct()

internal fun MailPreferences.afterFolderChange(
  request: MailFolderRequest,
): MailPreferences {
  val structural = request.action in listOf(
    MailFolderAction.RENAME, MailFolderAction.MOVE, MailFolderAction.DELETE,
  )
  if (!structural) return this
  // A deleted folder gives null, which empties the folder and falls back to keeping invitations in
  // the inbox.
  val remappedTarget = request.remapFolderPath(processedInvitationFolder)
  return copy(
    processedInvitationDestination =
      if (remappedTarget == null &&
        processedInvitationDestination ==
        ProcessedInvitationDestination.MOVE_TO_FOLDER
      ) ProcessedInvitationDestination.KEEP_IN_INBOX
      else processedInvitationDestination,
    processedInvitationFolder = remappedTarget.orEmpty(),
    selectedCustomFolderIds = selectedCustomFolderIds.remapFolderPaths(request),
    calendarMailFolders = calendarMailFolders + (
      request.accountKey to (calendarMailFolders[request.accountKey].orEmpty()
        .remapFolderPaths(request))
    ),
  )
}

private fun checkFolderId(id: String) {
  // Rejects blank ids, the id also refused as a parent in mailFolderChildPath, and control
  // characters.
  val valid = id.isNotBlank() && id != "morga-local-outbox" &&
    id.none { it.code < 0x20 || it.code == 0x7F }
  require(valid) { "Ungültiger IMAP-Ordner." }
}
