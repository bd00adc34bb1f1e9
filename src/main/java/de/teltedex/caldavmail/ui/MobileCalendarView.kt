/*
 * Names the views the mobile calendar screen can switch between.
 */
package de.teltedex.caldavmail.ui

private enum class MobileCalendarView { CALENDAR, DETAILS, NEW_EVENT, EDIT_EVENT, GRID_EDIT }
