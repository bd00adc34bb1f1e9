/*
 * Names which part of an event a grid drag changes: all, start or end.
 */
package de.teltedex.caldavmail.ui

enum class CalendarGridDrag { MOVE, START, END }
