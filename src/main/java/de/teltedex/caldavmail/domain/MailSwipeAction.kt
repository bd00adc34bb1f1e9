/*
 * Actions a list swipe can trigger, deleting a message or toggling its read state.
 */
package de.teltedex.caldavmail.domain

enum class MailSwipeAction {
    DELETE,
    TOGGLE_READ
}
