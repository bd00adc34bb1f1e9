/*
 * Saves the event editor's draft, either as a new event or as a change to an existing one, and
 * routes it to one of two write paths. Team calendars are written through the cloud controller,
 * and all other calendars go through the event store, device gateway or mutation queue.
 * saveCalendarEvent first runs a chain of checks that throw. Any throw ends up as text in
 * eventSaveError, and savingEvent is reset on every exit. teamEventForEditor supplies the stored
 * series behind a team occurrence, and rememberNewEventCalendar records, per mail account, the
 * calendar a new event went to.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.detailEvent
import de.teltedex.caldavmail.domain.isLocalSeriesMaster
import de.teltedex.caldavmail.domain.newCalendarRecordId
import de.teltedex.caldavmail.domain.nextTeamSeriesSequence
import de.teltedex.caldavmail.domain.replacingTeamOccurrence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import de.teltedex.caldavmail.domain.supportsMail

/**
 * The editor state is passed in as MutableState holders owned by the caller. This function clears
 * eventDraft and eventSaveError only after a successful write, so a failed save leaves the editor
 * open with its draft.
 */
internal suspend fun saveCalendarEvent(
    option: AccountCalendarOption,
    draft: CalendarEventDraft,
    edit: CalendarEventEdit,
    teamRead: TeamCalendarReadState,
    accounts: List<AccountDraft>,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    calendarMailFailureText: String,
    eventStore: CalendarEventStore,
    deviceCalendarGateway: DeviceCalendarGateway,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    localCalendarMailFailureText: String,
    allOptions: List<AccountCalendarOption>,
    calendarI18n: MorgaI18n,
    writableTeamIds: Set<String>,
    teamOccurrenceConflict: String,
    noInvitationAccountText: String,
    activeMailAccountKey: String,
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit,
    eventDraft: MutableState<CalendarEventDraft?>,
    eventSaveError: MutableState<String?>,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
    calendarMailError: MutableState<String?>,
    savingEvent: MutableState<Boolean>,
) {
                    // Every check, require and store call sits inside this try, so a refused save
                    // or a failed write is shown to the user instead of escaping to the caller.
                    try {
                        // Writability is checked first, so a read-only calendar never reaches the
                        // move, mail or organizer checks below.
                        check(option.calendar.isWritable) { "Dieser Kalender ist schreibgeschützt." }
                        // This is the option of the calendar the event came from. It is null for a
                        // new event or when that calendar is missing from allOptions, and in that
                        // case the old copy is not deleted after a move.
                        val originalOption = draft.original?.let { original ->
                            allOptions.firstOrNull { it.id == original.calendarId }
                        }
                        // True only when an existing event gets a different calendar id. A new
                        // draft yields null here and therefore false.
                        val changesCalendar = draft.original?.calendarId?.let { it != option.id } == true
                        val original = draft.original
                        // A team calendar is recognised only by the "team-calendar:" prefix of the
                        // option id.
                        val teamCalendar = option.id.startsWith("team-calendar:")
                        // A calendar change must not involve a team calendar on either side. This
                        // check has no message, so a refusal shows the default check text.
                        check(
                            !changesCalendar ||
                                (!teamCalendar &&
                                    original?.calendarId?.startsWith("team-calendar:") != true)
                        )
                        // A CalDAV series switches calendars only through the series move, so a
                        // draft with the scope SERIES is refused here.
                        check(
                            !changesCalendar ||
                                original?.origin != CalendarEventOrigin.CALDAV ||
                                draft.recurrenceScope != CalendarRecurrenceScope.SERIES
                        ) { "Der Kalenderwechsel einer CalDAV-Serie muss als Serienwechsel bestätigt werden." }
                        // Matches any MORGA_LOCAL event that belongs to a series, whether it is
                        // the master (a rule or properties are set) or an occurrence (a
                        // recurrenceId is set).
                        val localRecurringEvent = original != null &&
                            original.origin == CalendarEventOrigin.MORGA_LOCAL &&
                            (
                                !original.recurrenceId.isNullOrBlank() ||
                                    !original.recurrenceRule.isNullOrBlank() ||
                                    original.recurrenceProperties.isNotBlank()
                                )
                        val localSeriesCalendarMove = changesCalendar && localRecurringEvent
                        // Example: a non-recurring MORGA_LOCAL event moved into a device calendar
                        // is not a local move, so it takes the persist-and-delete path further
                        // down.
                        val localOccurrenceCalendarMove = changesCalendar &&
                            !localRecurringEvent &&
                            original?.origin == CalendarEventOrigin.MORGA_LOCAL &&
                            option.accountEmail == "@morga.local"
                        val localCalendarMove = localSeriesCalendarMove || localOccurrenceCalendarMove
                        // A local series may only move as a whole: the scope must be SERIES, the
                        // event must be the series master, and the target must be a "@morga.local"
                        // calendar. A single occurrence of a local series therefore cannot change
                        // calendars.
                        check(
                            !localSeriesCalendarMove ||
                                (
                                    draft.recurrenceScope == CalendarRecurrenceScope.SERIES &&
                                        original?.isLocalSeriesMaster() == true &&
                                        option.accountEmail == "@morga.local"
                                    )
                        ) {
                            "Eine lokale Terminserie kann nur als Ganzes in einen lokalen MOrga-Kalender verschoben werden."
                        }
                        // Mail is due when an invitation is requested or any update notification
                        // other than NONE is chosen.
                        val willSendCalendarMail = edit.sendInvitation ||
                            edit.updateNotification != CalendarUpdateNotification.NONE
                        if (willSendCalendarMail) {
                            // Mail access is checked before anything is written, so missing access
                            // stops the save rather than leaving a saved event whose mail cannot
                            // be sent.
                            requireCalendarMailAccess(cloudController, calendarI18n)
                        }
                        // The team source counts as editable when the read state holds a calendar
                        // for this id with a non-null originalSource.
                        val teamSourceEditable = teamCalendar &&
                            teamRead.calendars.any { calendar ->
                                calendar.sourceId == option.id && calendar.originalSource != null
                            }
                        // For an occurrence in a team calendar whose source is not editable, the
                        // stored series master is loaded. A missing master, or a master whose etag
                        // differs from the occurrence's etag, raises the conflict text, so the
                        // write never replaces a newer revision.
                        val currentMaster = original
                            ?.takeIf { teamCalendar && !teamSourceEditable && it.recurrenceId != null }
                            ?.let { occurrence ->
                                (
                                    teamEventForEditor(writableTeamIds, teamRead, occurrence)
                                        ?: error(teamOccurrenceConflict)
                                    ).also { master ->
                                    check(master.etag == occurrence.etag) { teamOccurrenceConflict }
                                }
                            }
                        // The first mail-capable account whose address matches the chosen sender,
                        // ignoring case. It may be null.
                        val invitationAccount = accounts.firstOrNull { account ->
                            account.supportsMail() &&
                                account.emailAddress.equals(
                                    edit.senderAccountEmail,
                                    ignoreCase = true,
                                )
                        }
                        // Applies only to team calendars that send mail. A matching account must
                        // exist, and it must be the organizer of the loaded master and of the
                        // original event, where the original has one. Non-team calendars skip this
                        // check.
                        check(
                            !teamCalendar ||
                                !willSendCalendarMail ||
                                (
                                    invitationAccount != null &&
                                        (
                                            currentMaster == null ||
                                                currentMaster.organizer.equals(
                                                    invitationAccount.emailAddress,
                                                    ignoreCase = true,
                                                )
                                            ) &&
                                        (
                                            original?.organizer.isNullOrBlank() ||
                                                original?.organizer.equals(
                                                    invitationAccount.emailAddress,
                                                    ignoreCase = true,
                                                )
                                            )
                                ),
                        ) {
                            noInvitationAccountText
                        }
                        // A new event gets its uid according to the kind of calendar: a team
                        // calendar uses the draft's preassigned record id (missing means a throw),
                        // a "@morga.local" calendar gets a fresh id, and any other calendar starts
                        // blank.
                        val originalEvent = draft.original ?: CalendarEvent(
                            uid = if (teamCalendar) {
                                requireNotNull(draft.newRecordId)
                            } else if (option.accountEmail == "@morga.local") {
                                newCalendarRecordId()
                            } else {
                                ""
                            },
                            calendarId = option.id,
                            title = "",
                            description = "",
                            location = "",
                            startEpochMillis = edit.startEpochMillis,
                            endEpochMillis = edit.endEpochMillis,
                            timeZoneId = "",
                            organizer = invitationAccount?.emailAddress.orEmpty(),
                            attendees = emptyList(),
                            sequence = 0,
                        )
                        // On a calendar change, resourceId and etag are cleared so the target
                        // calendar stores the event as a new resource rather than updating one
                        // there.
                        val resourceId = if (changesCalendar) {
                            ""
                        } else {
                            draft.original?.resourceId ?: ""
                        }
                        val etag = if (changesCalendar) {
                            ""
                        } else {
                            draft.original?.etag ?: ""
                        }
                        // Fields not set here keep the original's values, or the template's for a
                        // new event.
                        val updated = originalEvent.copy(
                            calendarId = option.id,
                            title = edit.title.trim(),
                            description = edit.description.trim(),
                            location = edit.location.trim(),
                            startEpochMillis = edit.startEpochMillis,
                            endEpochMillis = edit.endEpochMillis,
                            organizer = draft.original?.organizer?.takeIf { it.isNotBlank() }
                                ?: edit.senderAccountEmail,
                            attendees = edit.attendees.distinctBy { it.lowercase() },
                            optionalAttendees = edit.optionalAttendees.filter { optional ->
                                edit.attendees.any { attendee -> attendee.equals(optional, ignoreCase = true) }
                            }.toSet(),
                            sequence = when {
                                // A new event starts at sequence 0.
                                original == null -> 0
                                // Outside team calendars every save raises the sequence by one,
                                // for example from 3 to 4.
                                !teamCalendar -> original.sequence + 1
                                // A team save without mail keeps the sequence unchanged.
                                !willSendCalendarMail -> original.sequence
                                // A team occurrence sending mail goes one past the larger of its
                                // own and its master's sequence. Example: occurrence 2 and master
                                // 5 give 6.
                                currentMaster != null -> maxOf(original.sequence, currentMaster.sequence) + 1
                                else -> original.nextTeamSeriesSequence()
                            },
                            recurrenceRule = edit.recurrenceRule.takeUnless {
                                // An occurrence of a local series (one with a recurrenceId) never
                                // carries its own rule, even if the editor supplies one.
                                localRecurringEvent && original?.recurrenceId != null
                            },
                            recurrenceProperties = if (
                                teamCalendar &&
                                edit.recurrenceRule.isNullOrBlank() &&
                                !teamSourceEditable
                            ) {
                                ""
                            } else {
                                // Recurrence properties are cleared only for a team event saved
                                // without a rule from a non-editable source. In every other case
                                // the original's properties, or blank, are kept.
                                original?.recurrenceProperties ?: ""
                            },
                            reminderMinutes = edit.reminderMinutes,
                            attachments = edit.attachments,
                            showAs = edit.showAs,
                            teamTimeBuffers = edit.timeBuffers.takeIf {
                                // Time buffers are stored for team calendars and account
                                // calendars. "@morga.local" and "@device.local" calendars get
                                // null.
                                teamCalendar ||
                                    (
                                        option.accountEmail != "@morga.local" &&
                                            option.accountEmail != "@device.local"
                                        )
                            },
                            sourceName = option.calendar.displayName,
                            resourceId = resourceId,
                            etag = etag,
                            allDay = edit.allDay,
                            timeZoneId = edit.allDayTimeZoneId ?: if (
                                teamCalendar &&
                                !edit.recurrenceRule.isNullOrBlank()
                            ) {
                                // A recurring team event uses the normalised zone of the original
                                // series master if there is one, otherwise the planning zone. An
                                // all-day zone from the editor takes precedence over both.
                                original?.takeIf { it.isLocalSeriesMaster() }
                                    ?.timeZoneId?.let(::calendarTimeZoneId)
                                    ?: edit.planningTimeZoneId
                            } else {
                                // In other cases the original's zone is kept and a new event takes
                                // the planning zone.
                                original?.timeZoneId ?: edit.planningTimeZoneId
                            },
                        )
                        if (teamCalendar) {
                            // An existing team event keeps its resource id. A new one uses its uid
                            // as the resource id.
                            val teamResourceId = original?.resourceId ?: updated.uid
                            // The stored etag of a team event carries its positive numeric revision.
                            val teamEtag = if (original == null) {
                                // A new team event is written with revision 0.
                                0L
                            } else {
                                // An existing team event must carry a numeric etag greater than 0,
                                // otherwise the save throws before any write.
                                requireNotNull(original.etag.toLongOrNull()).also { check(it > 0L) }
                            }
                            // For an occurrence, the edited occurrence is folded into the loaded
                            // master, so the whole series with its overrides is written. Otherwise
                            // the event is written as it is.
                            val writableEvent = currentMaster?.replacingTeamOccurrence(requireNotNull(original), updated)
                                ?: updated
                            // The team calendar id is the option id without its prefix.
                            cloudController.writeTeamCalendarEvent(
                                option.id.removePrefix("team-calendar:"),
                                teamResourceId,
                                teamEtag,
                                writableEvent,
                            )
                            // After the write, the team data is refreshed, reminders are
                            // rescheduled and a new event's calendar is remembered, before the
                            // editor is closed.
                            teamWorkspace.refresh()
                            scheduleCalendarEventReminders()
                            rememberNewEventCalendar(activeMailAccountKey, onPreferencesUpdate, draft, option.id)
                            eventDraft.value = null
                            eventSaveError.value = null
                            // Team mail is started only after the write and the editor reset.
                            if (willSendCalendarMail) {
                                sendCalendarMailAfterSave(
                                    calendarMailError,
                                    calendarMailFailureText,
                                ) {
                                    // The mail uses the edited event, not the merged series that
                                    // was written.
                                    sendInvitationEventMail(
                                        invitationAccount, cloudController, option, updated, teamResourceId, edit, original,
                                        noInvitationAccountText, messageSender, calendarMailNotices,
                                    )
                                }
                            }
                        } else {
                            // Local moves go through the event store's move calls, and a null
                            // result from either call throws. All other saves go through
                            // persistCalendarEvent.
                            val saved = when {
                                localCalendarMove ->
                                    if (localSeriesCalendarMove) {
                                        requireNotNull(eventStore.moveLocalSeries(requireNotNull(original), updated, true))
                                    } else {
                                        requireNotNull(eventStore.moveLocalEvent(requireNotNull(original), updated, true))
                                    }
                                else -> persistCalendarEvent(
                                    deviceCalendarGateway,
                                    accounts,
                                    mutationQueue,
                                    eventStore,
                                    preferences,
                                    option,
                                    updated,
                                )
                            }
                            // The old copy is removed only after a cross-calendar save that was
                            // not a local move, and only while the old calendar's option is still
                            // known.
                            if (changesCalendar && !localCalendarMove && originalOption != null) {
                                val oldOriginal = requireNotNull(draft.original)
                                val oldDevice = oldOriginal.origin == CalendarEventOrigin.DEVICE_LOCAL
                                val oldLocal = oldOriginal.origin == CalendarEventOrigin.MORGA_LOCAL
                                // How the old copy is removed depends on its calendar. A
                                // "@morga.local" calendar needs no outside removal, a device
                                // calendar is deleted through the gateway, and an account calendar
                                // gets a queued delete.
                                when (originalOption.accountEmail) {
                                    "@morga.local" -> Unit
                                    "@device.local" -> deviceCalendarGateway.delete(originalOption.calendar, oldOriginal)
                                    else -> {
                                        // The old account is found by matching its key against the
                                        // option's accountEmail, ignoring case. If no account
                                        // matches, the save fails with an error after the new copy
                                        // was already saved.
                                        val oldAccount = accounts.firstOrNull {
                                            it.accountKey().equals(originalOption.accountEmail, ignoreCase = true)
                                        } ?: error("Das bisherige Kalenderkonto wurde nicht gefunden.")
                                        mutationQueue.enqueueDelete(
                                            oldAccount.accountKey(),
                                            originalOption.calendar,
                                            originalOption.id,
                                            oldOriginal,
                                        )
                                    }
                                }
                                // The stored old copy is deleted in all three cases. The flag is
                                // true for a MORGA_LOCAL original, or for a device original whose
                                // calendar is synced.
                                eventStore.delete(
                                    originalOption.id,
                                    oldOriginal,
                                    oldLocal || (
                                        oldDevice &&
                                            originalOption.id in preferences.syncedDeviceCalendarIds
                                        ),
                                )
                            }
                            // Unlike the team branch, this call is made on every save. The edit
                            // and draft are passed on along with the saved event and the possibly
                            // null account.
                            sendCalendarMailAfterSave(
                                calendarMailError,
                                localCalendarMailFailureText,
                            ) {
                                sendSavedEventMail(
                                    edit, draft, saved, invitationAccount, noInvitationAccountText, messageSender, calendarMailNotices,
                                )
                            }
                            // A cloud sync runs only when the saved event is local, or when it
                            // lives in a synced device calendar.
                            if (
                                saved.origin == CalendarEventOrigin.MORGA_LOCAL ||
                                (
                                    saved.origin == CalendarEventOrigin.DEVICE_LOCAL &&
                                        option.id in preferences.syncedDeviceCalendarIds
                                    )
                            ) {
                                cloudController.synchronizeCalendarEvents(eventStore)
                            }
                            // The mutation sync and the reminders are scheduled on every non-team
                            // save, followed by the same editor reset as in the team branch.
                            scheduleCalendarMutationSync()
                            scheduleCalendarEventReminders()
                            rememberNewEventCalendar(activeMailAccountKey, onPreferencesUpdate, draft, option.id)
                            eventDraft.value = null
                            eventSaveError.value = null
                        }
                    } catch (error: Throwable) {
                        // The error goes through safeUiError before it is shown, and the draft
                        // stays open so the user can retry.
                        eventSaveError.value = safeUiError(error)
                    } finally {
                        // Runs on success and on failure alike, so the saving flag is always
                        // cleared.
                        savingEvent.value = false
                    }
}

/**
 * The stored team event behind [event] as the editor writes it (a series with its overrides), or
 * null when its calendar is not among the writable ones, lost write access or no longer holds it.
 */
internal fun teamEventForEditor(
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    event: CalendarEvent,
): CalendarEvent? {
    // Returns null when the calendar is not in the writable set or has lost write access. The
    // caller turns that null into the conflict text.
    if (event.calendarId !in writableTeamIds || teamRead.lostWriteAccess(event.calendarId)) return null
    // Only a read calendar with the same source id that currently allows writing is used.
    val calendar = teamRead.calendars.firstOrNull { it.sourceId == event.calendarId && it.canWrite } ?: return null
    // The record is looked up by resourceId. When that is blank, the event's base uid is used
    // instead, so an occurrence finds its series record.
    val record = calendar.records.firstOrNull { it.id == event.resourceId.ifBlank { calendarBaseUid(event) } } ?: return null
    // A failure to build the detail yields null instead of a throw. When the event has no
    // sourceName, the calendar's name is used.
    return runCatching { calendar.detailEvent(record, event.sourceName.ifBlank { calendar.name }) }.getOrNull()
}

/** A new event's calendar is kept per mail account, so the next new event starts in it. */
internal fun rememberNewEventCalendar(
    activeMailAccountKey: String,
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit,
    draft: CalendarEventDraft,
    calendarId: String,
) {
    // Only new events are remembered, and only while a mail account is active. Edits of existing
    // events leave the stored choice as it is.
    if (draft.original != null || activeMailAccountKey.isBlank()) return
    // The map plus overwrites any earlier calendar stored for the same account key, so only the
    // latest choice is kept.
    onPreferencesUpdate { it.copy(lastEventCalendarIdsByMailAccount = it.lastEventCalendarIdsByMailAccount + (activeMailAccountKey to calendarId)) }
}
