/*
 * Three possible reply agents: SERVER, CLIENT or NONE.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarReplyAgent { SERVER, CLIENT, NONE }
