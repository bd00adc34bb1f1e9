/*
 * Groups seven read-only string-to-string maps that together describe one native plan.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptNativePlan(
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val checkpoint: Map<String, String>,
    val creates: Map<String, String>,
    val removes: Map<String, String>,
    val absent: Map<String, String>,
    val retired: Map<String, String>,
)
