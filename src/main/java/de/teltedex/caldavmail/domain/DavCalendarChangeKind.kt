/*
 * Lists the four kinds of DavCalendarChange: assert, insert, update and delete.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarChangeKind { ASSERT, INSERT, UPDATE, DELETE }
