/*
 * Names the four styles a calendar grid card can take.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarGridCardStyle { BUSY, FREE, TENTATIVE, DECLINED }
