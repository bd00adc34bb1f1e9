/*
 * Lists the operation kinds, covering containers, pulls, pushes and calendar-specific steps.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceOperationKind {
    CREATE_CONTAINER,
    DELETE_CONTAINER,
    PULL_UPSERT,
    PULL_DELETE,
    PUSH_UPSERT,
    PUSH_DELETE,
    CONFIGURE_CALENDAR,
    PUSH_CREATE,
    PUSH_FOLLOWING,
    RETAIN_CALENDAR_UNMAPPED,
}
