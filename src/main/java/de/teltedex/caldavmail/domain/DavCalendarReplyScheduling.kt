/*
 * Pairs a text value with a reply agent.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarReplyScheduling(val text: String, val agent: DavCalendarReplyAgent)
