/*
 * Names five folder actions; declaration order fixes each constant's ordinal.
 */
package de.teltedex.caldavmail.domain

enum class MailFolderAction {
    CREATE,
    RENAME,
    MOVE,
    DELETE,
    EMPTY,
}
