/*
 * Each factory builds a fresh JVM implementation of its calendar service on every call.
 */
package de.teltedex.caldavmail.domain

fun defaultCalendarEventReader(): AccountCalendarEventReader = JvmAccountCalendarEventReader()

fun defaultCalendarMailGateway(): CalendarMailGateway = JvmCalendarMailGateway()

fun defaultInvitationResponder(): AccountInvitationResponder = JvmAccountInvitationResponder()
