/*
 * Declares the remote calendar side that operations run against, each call carrying a context
 * string. readOrNull simply delegates to read unless overridden. create and delete throw
 * IllegalStateException by default, so only implementations that override them support those
 * operations. principal, read and replace must always be implemented.
 */
package de.teltedex.caldavmail.domain

/** Remote calendar operations: principal lookup plus resource read, create, replace and delete. */
interface DavDeviceCalendarRemote {
    suspend fun principal(): CalendarPrincipalIdentity

    suspend fun read(resourceId: String, context: String): CalDavResource?

    suspend fun readOrNull(resourceId: String, context: String): CalDavResource? =
        read(resourceId, context)

    suspend fun create(
        resourceId: String,
        proposal: String,
        context: String,
        beforeWrite: suspend () -> Unit,
    ): CalDavResource =
        error("Unsupported original creation")

    suspend fun replace(
        expected: CalDavResource,
        replacement: String,
        context: String,
        beforeWrite: suspend () -> Unit,
    ): CalDavResource

    suspend fun delete(expected: CalDavResource, context: String, beforeWrite: suspend () -> Unit): Unit =
        error("Unsupported original deletion")
}
