/*
 * A secondary-button drag carries only the pressed message id, while a primary drag keeps the
 * whole selection.
 */
@file:JvmName("MailDragStateKt")

package de.teltedex.caldavmail.ui

internal fun MailDragPayload.forMouseButton(id: String, secondary: Boolean): MailDragPayload {
    return copy(
        messageIds = if (secondary) setOf(id) else messageIds,
        secondary = secondary,
    )
}
