/*
 * Finds existing CalDAV events that an incoming standalone or single-occurrence REQUEST invitation
 * could be merged into, and later performs that merge after the user confirms one. candidates
 * loads events (by normalized summary, or within 48 hours of the occurrence), filters them with
 * matchesProposal, and returns one assignment per resource carrying a SHA-256 confirmation token.
 * merge routes assignments with a series link through mergeRemembered, which rebuilds a fresh
 * bound assignment; everything else goes straight to mergeBound. mergeBound rejects any change to
 * the invitation text, ETag identity, organizer or sequence by recomputing the token, requires
 * exactly one matching occurrence, then rewrites UID, organizer, SEQUENCE and RECURRENCE-ID before
 * replacing or appending the component.
 */
package de.teltedex.caldavmail.protocol;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Immutable, opaque user-confirmed target binding for one occurrence merge. */
public record CalendarOccurrenceAssignment(
	String resourceUrl,
	String targetUid,
	String title,
	long startEpochMillis,
	long endEpochMillis,
	String confirmation,
	String targetOrganizer,
	int targetSequence,
	SeriesLink seriesLink) {
	/** Identity of the invitation a confirmed local assignment belongs to. */
	public record SeriesLink(String invitationUid, String invitationOrganizer) {}

	/**
	 * Builds an assignment with no series link, so merge sends it directly to mergeBound.
	 */
	public CalendarOccurrenceAssignment(String resourceUrl, String targetUid, String title, long startEpochMillis,
		long endEpochMillis, String confirmation, String targetOrganizer, int targetSequence) {
		this(resourceUrl, targetUid, title, startEpochMillis, endEpochMillis, confirmation, targetOrganizer,
			targetSequence, null);
	}

	/**
	 * Organizer "" and sequence -1 make hasBoundMetadata false, so mergeBound checks the
	 * five-argument token, matches with matches() instead of matchesProposal, and writes through
	 * mergeInvitationOccurrence.
	 */
	public CalendarOccurrenceAssignment(String resourceUrl, String targetUid, String title, long startEpochMillis,
		long endEpochMillis, String confirmation) {
		this(resourceUrl, targetUid, title, startEpochMillis, endEpochMillis, confirmation, "", -1);
	}

	/** Creates a remembered series link without a confirmed CalDAV target binding. */
	public static CalendarOccurrenceAssignment remembered(String resourceUrl, String targetUid, String targetOrganizer,
		String invitationUid, String invitationOrganizer) {
		// Title, times and confirmation are placeholders here; mergeRemembered never reads them
		// and instead builds a new assignment from the event it finds, with a fresh token.
		return new CalendarOccurrenceAssignment(resourceUrl, targetUid, "", 0, 0, "", targetOrganizer, -1,
			new SeriesLink(invitationUid, invitationOrganizer));
	}

	/**
	 * Bound metadata decides which token overload is verified, which occurrence filter applies and
	 * whether organizer and SEQUENCE are rewritten during the merge.
	 */
	private boolean hasBoundMetadata() {
		return !targetOrganizer.isBlank() && targetSequence >= 0;
	}

	static List<CalendarOccurrenceAssignment> candidates(ConnectionSettings settings, CalendarInvitation incoming)
		throws Exception {
		if (!eligible(incoming)) return List.of();
		// The anchor is the standalone start time or the occurrence instant; it centres the
		// ±172,800,000 ms (48 hour) search window below.
		long time = anchor(incoming);
		var values = new LinkedHashMap<String, CalendarOccurrenceAssignment>();
		var reader = new CalDavEventReader();
		// A standalone invitation is looked up by its cleaned summary; an override loads every
		// event from two days before to two days after its occurrence instant.
		var found = incoming.getRecurrenceId().isBlank()
			? reader.findStandaloneBySummary(settings, settings.getCalendarUrl(), searchTitle(incoming.getSummary()))
			: reader.load(
				settings,
				settings.getCalendarUrl(),
				time - 172_800_000,
				time + 172_800_000);
		for (CalendarEventInfo candidate : found) {
			// Skips the stored copy of the invitation itself, meaning the same UID with a
			// case-insensitively equal organizer.
			if (candidate.getUid().equals(incoming.getUid())
				&& candidate.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())) continue;
			if (matchesProposal(candidate, incoming, settings.getEmailAddress())) {
				// A candidate outside the configured calendar throws and aborts the whole search
				// instead of being skipped.
				requireResource(settings.getCalendarUrl(), candidate.getResourceUrl());
				String confirmationEtag = CalDavEntityTag.forIfMatch(candidate.getEtag());
				// Candidates without a usable If-Match ETag are dropped, because the token and the
				// later write both depend on it.
				if (confirmationEtag.isBlank()) continue;
				// putIfAbsent keeps the first event per resource URL, so a resource holding
				// several matching components yields one assignment; LinkedHashMap keeps the
				// reader's order.
				values.putIfAbsent(candidate.getResourceUrl(), new CalendarOccurrenceAssignment(
					candidate.getResourceUrl(),
					candidate.getUid(),
					candidate.getTitle(),
					candidate.getStartEpochMillis(),
					candidate.getEndEpochMillis(),
					token(settings, incoming, candidate.getResourceUrl(), candidate.getUid(), confirmationEtag,
						candidate.getOrganizer(), candidate.getSequence()),
					candidate.getOrganizer(),
					candidate.getSequence()));
			}
		}
		return List.copyOf(values.values());
	}

	/**
	 * Accepts only REQUEST invitations with no RRULE, RDATE or EXDATE; a standalone one must hold
	 * exactly one component, and an override needs a RECURRENCE-ID without a RANGE parameter.
	 */
	static boolean eligible(CalendarInvitation incoming) {
		if (!"REQUEST".equals(incoming.getMethod())
			|| !incoming.getRecurrenceRule().isBlank()
			|| !CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "RDATE").isBlank()
			|| !CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "EXDATE").isBlank()) {
			return false;
		}
		if (incoming.getRecurrenceId().isBlank()) {
			try {
				// Parse failures of the raw calendar count as not eligible rather than
				// propagating.
				return CalendarFileCodec.originalDocumentComponents(incoming.getRawCalendar()).size() == 1;
			} catch (Exception ignored) {
				return false;
			}
		}
		var property = CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "RECURRENCE-ID");
		// valueSeparator returns a negative index when the property line has no value separator,
		// which rejects the invitation.
		int index = ICalendarInvitationParser.valueSeparator(property);
		return index >= 0
			&& ICalendarInvitationParser.parameter(property.substring(0, index), "RANGE").isBlank();
	}

	static long anchor(CalendarInvitation incoming) throws Exception {
		if (incoming.getRecurrenceId().isBlank()) return incoming.getStartEpochMillis();
		// The RECURRENCE-ID's own TZID wins; it is resolved against the VTIMEZONE blocks in the
		// raw calendar, otherwise the invitation's zone is used.
		var occurrenceZone = CalendarMailDavService.recurrenceTimeZone(incoming);
		var zone = occurrenceZone.isBlank()
			? incoming.getTimeZoneId()
			: ICalendarInvitationParser.zone(occurrenceZone, incoming.getRawCalendar()).getId();
		return CalendarMailDavService.occurrenceEpoch(incoming.getRecurrenceId(), zone);
	}

	/**
	 * Strips any run of reply, forward and cancellation prefixes, then collapses whitespace; for
	 * example "Re: AW:  Weekly   sync " becomes "Weekly sync".
	 */
	static String searchTitle(String summary) {
		return summary.trim()
			.replaceFirst("(?i)^(?:(?:abgesagt|absage|cancelled|canceled|wg|fw|fwd|aw|re)\\s*:\\s*)+", "")
			.replaceAll("\\s+", " ")
			.trim();
	}

	/**
	 * Titles with fewer than three letters or digits never match, so "Re: ok" (two letters after
	 * cleaning) cannot pair events by title.
	 */
	private static boolean sameTitle(String eventSummary, String incomingSummary) {
		String normalized = searchTitle(eventSummary);
		return normalized.codePoints().filter(Character::isLetterOrDigit).count() >= 3
			&& normalized.equalsIgnoreCase(searchTitle(incomingSummary));
	}

	/**
	 * Standalone means no RECURRENCE-ID, RRULE, RDATE or EXDATE on the invitation.
	 */
	static boolean standalone(CalendarInvitation event) {
		return event.getRecurrenceId().isBlank()
			&& event.getRecurrenceRule().isBlank()
			&& CalendarMailScanner.eventPropertyLine(event.getRawCalendar(), "RDATE").isBlank()
			&& CalendarMailScanner.eventPropertyLine(event.getRawCalendar(), "EXDATE").isBlank();
	}

	/**
	 * Same rule as for invitations, applied to a stored event's raw component.
	 */
	private static boolean standalone(CalendarEventInfo event) {
		return event.getRecurrenceId().isBlank()
			&& event.getRecurrenceRule().isBlank()
			&& CalendarMailScanner.eventPropertyLine(event.rawCalendar(), "RDATE").isBlank()
			&& CalendarMailScanner.eventPropertyLine(event.rawCalendar(), "EXDATE").isBlank();
	}

	/**
	 * Requires an uncancelled event with an organizer, the recipient among both attendee lists,
	 * and the same occurrence; then applies sequence, time-overlap and title rules.
	 */
	static boolean matchesProposal(CalendarEventInfo event, CalendarInvitation incoming, String recipient)
		throws Exception {
		if (event.isCancelled()) return false;
		if (event.getOrganizer().isBlank()
			|| incoming.getAttendees().stream().noneMatch(value -> value.equalsIgnoreCase(recipient))
			|| event.getAttendees().stream().noneMatch(value -> value.equalsIgnoreCase(recipient))
			|| !sameOccurrence(event, incoming)) return false;
		// A different UID means the event is a separate copy of the meeting rather than an earlier
		// version of this invitation.
		boolean duplicate = !event.getUid().equals(incoming.getUid());
		// For the same UID, an invitation older than the stored sequence is refused.
		if (!duplicate && incoming.getSequence() < event.getSequence()) return false;
		// A first-version standalone copy from another organizer is refused when start times
		// differ and the ranges do not overlap; an event 10:00–11:00 against an invitation
		// 11:00–12:00 fails because end <= start.
		if (duplicate && incoming.getRecurrenceId().isBlank() && incoming.getSequence() == 0
			&& !event.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())
			&& event.getStartEpochMillis() != incoming.getStartEpochMillis()
			&& (event.getEndEpochMillis() <= incoming.getStartEpochMillis()
				|| incoming.getEndEpochMillis() <= event.getStartEpochMillis())) return false;
		// For overrides a full identity match with the same organizer accepts without comparing
		// titles; otherwise the cleaned titles decide.
		if (!incoming.getRecurrenceId().isBlank() && matches(event, incoming, recipient)) return true;
		return sameTitle(event.getTitle(), incoming.getSummary());
	}

	/**
	 * Strict identity: same organizer, incoming sequence not lower, recipient attending both, same
	 * occurrence.
	 */
	private static boolean matches(CalendarEventInfo event, CalendarInvitation incoming, String recipient)
		throws Exception {
		return !event.isCancelled()
			&& incoming.getSequence() >= event.getSequence()
			&& event.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())
			&& !event.getOrganizer().isBlank()
			&& incoming.getAttendees().stream().anyMatch(value -> value.equalsIgnoreCase(recipient))
			&& event.getAttendees().stream().anyMatch(value -> value.equalsIgnoreCase(recipient))
			&& sameOccurrence(event, incoming);
	}

	/**
	 * Reports whether the resource text already holds this invitation's own UID at the same
	 * occurrence.
	 */
	static boolean containsOccurrence(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		String calendar,
		String resourceUrl) throws Exception {
		return occurrences(settings, incoming, calendar, resourceUrl).stream()
			.anyMatch(event -> event.getUid().equals(incoming.getUid()) && sameOccurrence(event, incoming));
	}

	/**
	 * Standalone invitations compare only standalone status and the all-day flag, not times;
	 * overrides compare RECURRENCE-ID instants in their resolved zones.
	 */
	private static boolean sameOccurrence(CalendarEventInfo existing, CalendarInvitation incoming) {
		if (incoming.getRecurrenceId().isBlank()) {
			return standalone(incoming) && standalone(existing)
				&& incoming.isAllDay() == existing.isAllDay();
		}
		try {
			var incomingZone = CalendarMailDavService.recurrenceTimeZone(incoming);
			// An eight-character all-day date has no time, so it is read in the stored event's
			// zone to compare like with like.
			if (incoming.isAllDay() && incoming.getRecurrenceId().length() == 8) {
				incomingZone = existing.getTimeZoneId();
			} else if (incomingZone.isBlank()) {
				incomingZone = incoming.getTimeZoneId();
			} else {
				incomingZone = ICalendarInvitationParser.zone(incomingZone, incoming.getRawCalendar()).getId();
			}
			return existing.isAllDay() == incoming.isAllDay()
				&& !existing.getRecurrenceId().isBlank()
				&& CalendarMailDavService.sameRecurrence(
					existing.getRecurrenceId(),
					existing.getTimeZoneId(),
					incoming.getRecurrenceId(),
					incomingZone);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Returns the events in one resource's text that are relevant for this invitation: the single
	 * standalone component, or the expanded events in the 48-hour window.
	 */
	private static List<CalendarEventInfo> occurrences(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		String calendar,
		String resourceUrl) throws Exception {
		if (incoming.getRecurrenceId().isBlank()) {
			var events = CalendarFileCodec.read(calendar);
			// A standalone merge needs the resource to hold exactly one standalone component;
			// anything else yields no occurrences.
			return events.size() == 1 && standalone(events.get(0).event()) ? List.of(events.get(0).event()) : List.of();
		}
		long time = anchor(incoming);
		// Wraps the resource text in a minimal multistatus response so the regular CalDAV parser
		// expands it with the same window used by candidates.
		String response = "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
			+ "<d:response><d:href>" + xml(resourceUrl) + "</d:href><d:propstat><d:prop>"
			+ "<c:calendar-data>" + xml(calendar) + "</c:calendar-data></d:prop></d:propstat></d:response>"
			+ "</d:multistatus>";
		return CalDavEventReader.parse(
			response, settings.getCalendarUrl(), time - 172_800_000, time + 172_800_000);
	}

	static String merge(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		CalendarOccurrenceAssignment assignment,
		String calendar,
		String confirmedEtag,
		InvitationResponseStatus status) throws Exception {
		// Every merge first rejects resources outside the configured calendar.
		requireResource(settings.getCalendarUrl(), assignment.resourceUrl());
		if (assignment.seriesLink() != null) {
			return mergeRemembered(
				settings,
				incoming,
				assignment,
				calendar,
				confirmedEtag,
				status);
		}
		return mergeBound(
			settings,
			incoming,
			assignment,
			calendar,
			confirmedEtag,
			status,
			false);
	}

	/**
	 * Merges using a stored series link: checks the link against the invitation, finds the one
	 * linked occurrence and hands a freshly tokenised assignment to mergeBound in relaxed mode.
	 */
	private static String mergeRemembered(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		CalendarOccurrenceAssignment assignment,
		String calendar,
		String confirmedEtag,
		InvitationResponseStatus status) throws Exception {
		var link = assignment.seriesLink();
		// Only overrides with a usable ETag whose UID and organizer equal the remembered
		// invitation's may use the link.
		if (incoming.getRecurrenceId().isBlank()
			|| !eligible(incoming)
			|| CalDavEntityTag.identity(confirmedEtag) == null
			|| !link.invitationUid().equals(incoming.getUid())
			|| !link.invitationOrganizer().equalsIgnoreCase(incoming.getOrganizer())) {
			throw new IllegalArgumentException(
				"Die gespeicherte Serienzuordnung passt nicht zu dieser Einladung.");
		}
		// The linked event must keep the remembered target UID and organizer and pass the
		// confirmed-identity checks.
		var matches = occurrences(settings, incoming, calendar, assignment.resourceUrl()).stream()
			.filter(event -> event.getUid().equals(assignment.targetUid())
				&& event.getOrganizer().equalsIgnoreCase(assignment.targetOrganizer())
				&& matchesConfirmedIdentity(
					event,
					incoming,
					settings.getEmailAddress()))
			.toList();
		if (matches.size() != 1) {
			throw new IllegalArgumentException(
				"Das gespeicherte Serienvorkommen konnte nicht eindeutig bestätigt werden.");
		}
		// Title, times, organizer and sequence come from the event just matched, and the token is
		// computed with the same inputs mergeBound will use, so its token check succeeds for this
		// call.
		var current = new CalendarOccurrenceAssignment(
			assignment.resourceUrl(),
			assignment.targetUid(),
			matches.get(0).getTitle(),
			matches.get(0).getStartEpochMillis(),
			matches.get(0).getEndEpochMillis(),
			token(
				settings,
				incoming,
				assignment.resourceUrl(),
				assignment.targetUid(),
				confirmedEtag,
				matches.get(0).getOrganizer(),
				matches.get(0).getSequence()),
			matches.get(0).getOrganizer(),
			matches.get(0).getSequence());
		return mergeBound(
			settings,
			incoming,
			current,
			calendar,
			confirmedEtag,
			status,
			true);
	}

	/**
	 * Like matches but allows a different organizer; the sequence is compared only when the event
	 * shares the invitation's UID.
	 */
	private static boolean matchesConfirmedIdentity(
		CalendarEventInfo event,
		CalendarInvitation incoming,
		String recipient) {
		return !event.isCancelled()
			&& !event.getOrganizer().isBlank()
			&& sameOccurrence(event, incoming)
			&& incoming.getAttendees().stream().anyMatch(recipient::equalsIgnoreCase)
			&& event.getAttendees().stream().anyMatch(recipient::equalsIgnoreCase)
			&& (!event.getUid().equals(incoming.getUid())
				|| incoming.getSequence() >= event.getSequence());
	}

	private static String mergeBound(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		CalendarOccurrenceAssignment assignment,
		String calendar,
		String confirmedEtag,
		InvitationResponseStatus status,
		boolean relaxedOccurrenceIdentity) throws Exception {
		// Because && binds tighter than ||, an unbound assignment is rejected only when it targets
		// the invitation's own UID; every other condition applies to all assignments.
		if (!eligible(incoming)
			|| !assignment.hasBoundMetadata() && assignment.targetUid().equals(incoming.getUid())
			|| confirmedEtag.isBlank()
			|| CalDavEntityTag.identity(confirmedEtag) == null
			|| !(assignment.hasBoundMetadata() ? token(
				settings,
				incoming,
				assignment.resourceUrl(),
				assignment.targetUid(),
				confirmedEtag,
				assignment.targetOrganizer(),
				assignment.targetSequence()) : token(
				settings,
				incoming,
				assignment.resourceUrl(),
				assignment.targetUid(),
				confirmedEtag)).equals(assignment.confirmation())) throw new IllegalArgumentException(
				"Die Einladung oder der Kalendertermin hat sich geändert. Bitte ordne den Einzeltermin erneut zu.");
		// Every component in the stored resource must carry the target UID, and an empty resource
		// is rejected.
		var original = CalendarFileCodec.read(calendar);
		if (original.isEmpty() || original.stream()
			.anyMatch(event -> !event.event().getUid().equals(assignment.targetUid()))) {
			throw new IllegalArgumentException(
				"Die gewählte Ressource gehört nicht mehr zur bestätigten Serie.");
		}
		// Bound assignments must also still show the confirmed organizer, sequence, title, start
		// and end exactly; unbound ones use the strict matches() rule.
		var matches = occurrences(settings, incoming, calendar, assignment.resourceUrl()).stream()
			.filter(event -> {
				try {
					return assignment.hasBoundMetadata()
						? (relaxedOccurrenceIdentity
							? matchesConfirmedIdentity(
								event,
								incoming,
								settings.getEmailAddress())
							: matchesProposal(
							event,
							incoming,
							settings.getEmailAddress()))
						&& event.getOrganizer().equalsIgnoreCase(assignment.targetOrganizer())
						&& event.getSequence() == assignment.targetSequence()
						&& event.getTitle().equals(assignment.title())
						&& event.getStartEpochMillis() == assignment.startEpochMillis()
						&& event.getEndEpochMillis() == assignment.endEpochMillis()
						: matches(event, incoming, settings.getEmailAddress());
				} catch (Exception ignored) {
					return false;
				}
			})
			.toList();
		if (matches.size() != 1) {
			throw new IllegalArgumentException(
				"Das bestätigte Serienvorkommen lässt sich nicht mehr eindeutig zuordnen.");
		}
		// Relaxed mode has no title or time check against the invitation, so it additionally
		// requires the incoming DTSTAMP not to be older than the stored one.
		if (relaxedOccurrenceIdentity) {
			requireCurrentIncomingRevision(matches.get(0).rawCalendar(), incoming.getRawCalendar());
		}
		// Builds the invitation text carrying the recipient's response status before identity
		// rewriting.
		String occurrence = InvitationResponseComposer.receivedInvitationCalendar(
			incoming.getRawCalendar(), settings.getEmailAddress(), status);
		occurrence = replaceSingleOccurrenceUid(occurrence, assignment.targetUid());
		if (assignment.hasBoundMetadata()) {
			// Same UID keeps the invitation's sequence; a different UID takes the highest sequence
			// of the master and matching overrides plus one, so master 3 and override 5 give 6.
			int sequence = incoming.getSequence();
			if (!assignment.targetUid().equals(incoming.getUid())) {
				int recurrenceFloor = original.stream()
					.filter(event -> event.event().getRecurrenceId().isBlank()
						|| sameOccurrence(event.event(), incoming))
					.mapToInt(event -> event.event().getSequence())
					.max()
					.orElseThrow();
				// addExact throws ArithmeticException instead of wrapping when the floor is
				// Integer.MAX_VALUE.
				sequence = Math.addExact(recurrenceFloor, 1);
			}
			occurrence = rewriteIdentityProperties(
				occurrence,
				assignment.targetOrganizer(),
				sequence);
		}
		// A standalone invitation may only replace a resource holding exactly one standalone
		// component.
		if (incoming.getRecurrenceId().isBlank()
			&& (original.size() != 1 || !standalone(original.get(0).event()))) {
			throw new IllegalArgumentException("Kein eigenstaendiger Einzeltermin.");
		}
		if (assignment.hasBoundMetadata()) {
			// Indexes into keys in parallel with original, so both must list components in the
			// same order.
			var keys = CalendarFileCodec.originalDocumentComponents(calendar);
			for (int index = 0; index < original.size(); index++) {
				var event = original.get(index).event();
				// A standalone target replaces its only component; an override replaces the
				// matching stored override, reusing the stored RECURRENCE-ID line so the key still
				// matches.
				if (incoming.getRecurrenceId().isBlank()
					|| !event.getRecurrenceId().isBlank() && sameOccurrence(event, incoming)) {
					String repeated = incoming.getRecurrenceId().isBlank()
						? occurrence
						: withRecurrence(occurrence,
							CalendarMailScanner.eventPropertyLine(event.rawCalendar(), "RECURRENCE-ID"));
					return CalendarFileCodec.replaceOriginalRequest(
						calendar, keys.get(index), repeated);
				}
			}
			// No existing override found, so the new override is appended under the master
			// component, which must exist.
			var master = keys.stream()
				.filter(key -> key.uid().equals(assignment.targetUid()) && key.recurrenceId().isBlank())
				.findFirst()
				.orElseThrow();
			// All-day occurrences keep their date value; timed ones use the anchor formatted as a
			// UTC basic date-time.
			String recurrence = incoming.isAllDay()
				? "RECURRENCE-ID;VALUE=DATE:" + incoming.getRecurrenceId()
				: "RECURRENCE-ID:" + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
					.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(anchor(incoming)));
			return CalendarFileCodec.appendOriginalRequest(
				calendar, master, withRecurrence(occurrence, recurrence));
		}
		return CalendarFileCodec.mergeInvitationOccurrence(calendar, occurrence);
	}

	/**
	 * Hashes calendar URL, lowercased address, raw invitation text, resource URL, UID and ETag
	 * identity, each followed by a zero byte so "ab"+"c" and "a"+"bc" produce different digests.
	 */
	static String token(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		String resourceUrl,
		String uid,
		String etag) throws Exception {
		var digest = MessageDigest.getInstance("SHA-256");
		for (String value : List.of(
			settings.getCalendarUrl(),
			settings.getEmailAddress().toLowerCase(Locale.ROOT),
			incoming.getRawCalendar(),
			resourceUrl,
			uid,
			Objects.requireNonNull(CalDavEntityTag.identity(etag)))) {
			digest.update(value.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		// Result is 64 lowercase hex characters.
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Chains the base token with the lowercased organizer and decimal sequence, so an organizer or
	 * SEQUENCE change also invalidates a confirmation.
	 */
	static String token(
		ConnectionSettings settings,
		CalendarInvitation incoming,
		String resourceUrl,
		String uid,
		String etag,
		String organizer,
		int sequence) throws Exception {
		var digest = MessageDigest.getInstance("SHA-256");
		for (String value : List.of(
			token(settings, incoming, resourceUrl, uid, etag),
			organizer.toLowerCase(Locale.ROOT),
			Integer.toString(sequence))) {
			digest.update(value.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * True when a standalone invitation shares its UID with a stored component whose organizer
	 * differs case-insensitively.
	 */
	static boolean organizerMismatch(String calendar, CalendarInvitation incoming) throws Exception {
		return standalone(incoming) && CalendarFileCodec.read(calendar).stream().anyMatch(event ->
			event.event().getUid().equals(incoming.getUid())
				&& !event.event().getOrganizer().equalsIgnoreCase(incoming.getOrganizer()));
	}

	/** Requires the incoming DTSTAMP to be valid and not older than the stored one. */
	static void requireCurrentIncomingRevision(String storedRawCalendar, String incomingRawCalendar) {
		String incoming = CalendarMailScanner.property(incomingRawCalendar, "DTSTAMP");
		String stored = CalendarMailScanner.property(storedRawCalendar, "DTSTAMP");
		// Both values must be UTC basic format; that fixed width makes string comparison
		// chronological, and equal stamps pass.
		if (!incoming.matches("[0-9]{8}T[0-9]{6}Z")
			|| !stored.matches("[0-9]{8}T[0-9]{6}Z")
			|| incoming.compareTo(stored) < 0) {
			throw new IllegalArgumentException(
				"Die Version der gespeicherten Serienzuordnung muss erneut geprüft werden.");
		}
	}

	/**
	 * Swaps the invitation's RECURRENCE-ID line for the given one; both must be non-blank and the
	 * existing line must end with CRLF in the text.
	 */
	private static String withRecurrence(String calendar, String recurrenceId) {
		if (recurrenceId.isBlank()) throw new IllegalArgumentException("Keine eindeutige Serienkennung.");
		String existing = CalendarMailScanner.eventPropertyLine(calendar, "RECURRENCE-ID");
		if (existing.isBlank()) throw new IllegalArgumentException("Keine eindeutige Serienkennung.");
		// String.replace changes every identical occurrence of that line, not just the first.
		return calendar.replace(existing + "\r\n", recurrenceId + "\r\n");
	}

	/**
	 * Unfolds the text, rewrites ORGANIZER values to mailto:organizer while keeping parameters,
	 * sets SEQUENCE, and adds SEQUENCE before END:VEVENT when none was seen; output lines stay
	 * unfolded.
	 */
	private static String rewriteIdentityProperties(
		String calendar,
		String organizer,
		int sequence) {
		var result = new StringBuilder();
		int depth = 0;
		boolean replaced = false;
		for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
			if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
			// Depth 2 covers properties directly inside a component nested in VCALENDAR, excluding
			// nested blocks such as VALARM at depth 3.
			if (depth == 2
				&& line.regionMatches(true, 0, "ORGANIZER", 0, 9)
				&& (line.charAt(9) == ':' || line.charAt(9) == ';')) {
				int index = ICalendarInvitationParser.valueSeparator(line);
				line = line.substring(0, index + 1) + "mailto:" + organizer;
			}
			if (depth == 2 && line.regionMatches(true, 0, "SEQUENCE:", 0, 9)) {
				line = "SEQUENCE:" + sequence;
				// The flag is never reset, so once any SEQUENCE is replaced no later VEVENT gets
				// one inserted.
				replaced = true;
			}
			if (depth == 2 && line.equalsIgnoreCase("END:VEVENT") && !replaced) {
				result.append("SEQUENCE:").append(sequence).append("\r\n");
			}
			result.append(line).append("\r\n");
			if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
		}
		return result.toString();
	}

	/**
	 * Accepts only resources with the calendar's scheme and authority, no user info, query or
	 * fragment, a path under the calendar path and no dot segments after normalization.
	 */
	static void requireResource(String calendarUrl, String resourceUrl) {
		var calendar = URI.create(calendarUrl).normalize();
		var resource = URI.create(resourceUrl).normalize();
		// A calendar path "/cal/home" gives prefix "/cal/home/", so "/cal/home/a.ics" passes and
		// "/cal/homeother/a.ics" fails.
		String prefix = calendar.getPath().replaceAll("/+$", "") + "/";
		if (!calendar.getScheme().equalsIgnoreCase(resource.getScheme())
			|| !calendar.getRawAuthority().equalsIgnoreCase(resource.getRawAuthority())
			|| resource.getUserInfo() != null
			|| resource.getFragment() != null
			|| resource.getQuery() != null
			|| !resource.getPath().startsWith(prefix)
			|| Arrays.stream(resource.getPath().split("/")).anyMatch(Set.of(".", "..")::contains)) {
			throw new IllegalArgumentException("Die ausgewählte Ressource liegt außerhalb des gewählten Kalenders.");
		}
	}

	/** Replaces the UID of the single VEVENT in an invitation with the selected target UID. */
	private static String replaceSingleOccurrenceUid(String calendar, String uid) {
		var result = new StringBuilder();
		int depth = 0;
		int events = 0;
		int uids = 0;
		for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
			// Each BEGIN:VEVENT restarts depth at 1, and nested components raise it, so only the
			// event's own UID line is rewritten.
			if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
				depth = 1;
				events++;
			} else if (depth > 0 && line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
				depth++;
			}
			if (depth == 1 && line.regionMatches(true, 0, "UID:", 0, 4)) {
				// Escapes backslash first, then newline, semicolon and comma as iCalendar text,
				// and drops carriage returns.
				line = "UID:" + uid.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n")
					.replace(";", "\\;").replace(",", "\\,");
				uids++;
			}
			result.append(line).append("\r\n");
			if (depth > 0 && line.regionMatches(true, 0, "END:", 0, 4)) depth--;
		}
		// Exactly one VEVENT and one rewritten UID are required; otherwise the merge is refused.
		if (events == 1 && uids == 1) return result.toString();
		throw new IllegalArgumentException("Keine eindeutige Einzeltermineinladung.");
	}

	/**
	 * Escapes ampersand first so the entities added for < and > are not escaped again.
	 */
	private static String xml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
