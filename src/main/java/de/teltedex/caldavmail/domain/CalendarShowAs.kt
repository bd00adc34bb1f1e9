/*
 * Three availability values, ordered FREE, TENTATIVE, then BUSY by ordinal.
 */
package de.teltedex.caldavmail.domain

enum class CalendarShowAs { FREE, TENTATIVE, BUSY }
