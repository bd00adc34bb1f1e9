/*
 * Lists the symbols used for message commands.
 */
package de.teltedex.caldavmail.ui

private enum class MessageCommandGlyph {
    DELETE, REPLY, REPLY_ALL, FORWARD, MOVE, EDIT, COPY, PRINT, CLOSE
}
