/*
 * Adapts domain calendar reply types to the protocol layer's file codec, readback and invitation
 * response service. Each codec call runs inside CalendarFileCodec.withTimeZoneContext with the
 * caller's interpretation time zone in effect.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarOriginalReadback
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus

internal fun prepareDavCalendarReplyScheduling(
    text: String,
    context: String,
    autoScheduling: Boolean,
): DavCalendarReplyScheduling = CalendarFileCodec.withTimeZoneContext(context) {
    CalendarFileCodec.prepareOriginalReplyScheduling(
        text,
        autoScheduling,
    ).let { DavCalendarReplyScheduling(it.text, DavCalendarReplyAgent.valueOf(it.agent)) }
}

internal fun selectDavCalendarReplyComponent(
    text: String,
    component: CalendarOriginalComponent,
    context: String,
): String = CalendarFileCodec.withTimeZoneContext(context) {
    // The component is identified to the codec by uid, recurrence id, value type and time zone.
    CalendarFileCodec.originalReplyComponent(
        text,
        CalendarFileCodec.DocumentComponent(
            component.uid,
            component.recurrenceId,
            component.valueType,
            component.timeZone,
        ),
    )
}

internal fun davCalendarOrganizerDeliveryFailed(
    text: String,
    actor: String,
): Boolean = CalendarOriginalReadback.organizerDeliveryFailed(text, actor)

internal fun prepareDavCalendarReplyMime(
    actor: String,
    parts: List<DavCalendarReplyPart>,
    submissionId: String,
    context: String,
): Pair<String, String> = CalendarFileCodec.withTimeZoneContext(context) {
    // Answers are mapped by enum name, so each answer name must also exist in
    // InvitationResponseStatus, or valueOf throws.
    val prepared = InvitationResponseService().prepareCalendarReplies(
        actor,
        parts.map {
            InvitationResponseService.CalendarReplyComponent(
                it.calendar,
                InvitationResponseStatus.valueOf(it.answer.name),
            )
        },
        "",
        submissionId,
    )
    // Subject comes first and encoded MIME second, matching how prepareDavCalendarDeviceReply
    // reads mime.first and mime.second.
    prepared.subject to prepared.encodedMime
}
