/*
 * Exception that wraps a cause, with a German message reporting complete rollback.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarWriteRolledBack(
    cause: Throwable,
) : IllegalStateException("Die Kalenderübernahme wurde vollständig zurückgerollt.", cause)
