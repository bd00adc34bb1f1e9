/*
 * Thin suspend wrappers that each construct one invokable request class from their arguments and
 * call it at once, returning its result unchanged. They add no dispatcher switch and no error
 * handling of their own, so the caller's context decides which thread the blocking work runs on,
 * and any exception from the invoked class reaches the caller as thrown.
 */
package de.teltedex.caldavmail.domain

/**
 * The blocking steps DesktopMorgaCloudService runs inside withContext(Dispatchers.IO) for the
 * calls that are kept as invokable classes (DesktopMorgaCloudService*2.kt).
 */
internal suspend fun teamCalendarSharingOnIo(session: MorgaCloudSession, key: String, id: String): TeamCalendarSharing =
    DesktopMorgaCloudServiceTeamCalendarSharing(session, key, id)()

internal suspend fun teamCalendarContactStatusOnIo(session: MorgaCloudSession, email: String): String =
    DesktopMorgaCloudServiceTeamCalendarContactStatus(session, email)()

/**
 * Password and the whole list of key wrappings are handed over together; choosing among the
 * wrappings is up to the invoked class.
 */
internal suspend fun unwrapVaultPasswordKeyOnIo(wrappings: List<MorgaVaultKeyWrapping>, password: String): String =
    DesktopMorgaCloudServiceUnwrapVaultPasswordKey(wrappings, password)()

/**
 * The Long returned is whatever the invoked class yields; expectedRevision is forwarded unchanged.
 */
internal suspend fun updateVaultOnIo(session: MorgaCloudSession, expectedRevision: Long, cipher: MorgaVaultCipher): Long =
    DesktopMorgaCloudServiceUpdateVault(session, expectedRevision, cipher)()

internal suspend fun uploadHostedDavFileOnIo(
    session: MorgaCloudSession,
    query: Map<String, String>,
    cipher: MorgaVaultCipher,
) {
    DesktopMorgaCloudServiceUploadHostedDavFile(session, query, cipher)()
}

internal suspend fun writePublicationTimeBuffersOnIo(
    session: MorgaCloudSession,
    key: String,
    calendarId: String,
    recordId: String,
    revision: Long,
    busy: String,
    details: String,
): Long = DesktopMorgaCloudServiceWritePublicationTimeBuffers(session, key, calendarId, recordId, revision, busy, details)()

/**
 * Unlike the publication time buffer write, busy and details may be null here.
 */
internal suspend fun writeTeamCalendarEventOnIo(
    session: MorgaCloudSession,
    key: String,
    calendarId: String,
    recordId: String,
    revision: Long,
    busy: String?,
    details: String?,
): Long = DesktopMorgaCloudServiceWriteTeamCalendarEvent(session, key, calendarId, recordId, revision, busy, details)()

internal suspend fun writeTeamOriginalChangesOnIo(session: MorgaCloudSession, body: String): String =
    DesktopMorgaCloudServiceWriteTeamOriginalChanges(session, body)()
