/*
 * Looks up one e-mail address through the shared desktop client and wraps the reply's status and
 * replacement fingerprint.
 */
package de.teltedex.caldavmail.domain

internal fun teamCalendarContactOnIo(session: MorgaCloudSession, key: String, email: String): TeamCalendarContact =
    DesktopMorgaCloudService.client.teamCalendarContact(session.accessToken, session.userId, key, email).run {
        TeamCalendarContact(status(), replacementFingerprint())
    }
