/*
 * Builds iCalendar text for answering an invitation: REPLY and COUNTER messages, and a stored copy
 * of the received calendar with the user's own ATTENDEE PARTSTAT set. The message builders write a
 * fixed header, an optional VTIMEZONE for a local-time RECURRENCE-ID, then one VEVENT that names
 * only the organizer and the user. The storage path runs from receivedInvitationCalendar through
 * calendarWithSelfPartstat, which splits into whole-series and single-occurrence rewriting, and
 * then through writeReceivedEvent, which sets the busy status. Input is unfolded before it is
 * read, and every output line ends in CRLF through line() without being folded again.
 */
package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class InvitationResponseComposer {

  /**
   * One event to answer in a combined reply, paired with the status chosen for it.
   */
  record ReplyComponent(CalendarInvitation invitation, InvitationResponseStatus status) {}

  /**
   * Renders each component with reply() and splices the results into one calendar. The header
   * comes from the first reply, VTIMEZONE blocks are merged by TZID, and the VEVENTs are
   * concatenated in list order. An empty list throws, and so do two different definitions under
   * one TZID.
   */
  static String replies(List<ReplyComponent> components, String selfEmail, String comment) {
    LinkedHashMap<String, String> timeZones = new LinkedHashMap<>();
    StringBuilder events = new StringBuilder();
    String header = null;
    for (ReplyComponent component : components) {
      String reply = reply(component.invitation(), selfEmail, component.status(), comment);
      // An empty result is treated as meaning this reply wrote no time zone block.
      String timeZone = ICalendarInvitationParser.timeZoneComponents(reply);
      if (!timeZone.isEmpty()) {
        String identifier = CalendarMailScanner.property(timeZone, "TZID");
        // The first definition seen for a TZID is kept, and an identical later copy is dropped so
        // it appears only once.
        String existing = timeZones.putIfAbsent(identifier, timeZone);
        if (existing != null && !existing.equals(timeZone)) {
          throw new IllegalArgumentException("Widersprüchliche Antwortzeitzone.");
        }
      }
      // Each reply contributes only the text from its VEVENT up to the closing END:VCALENDAR, so
      // its own VTIMEZONE is not repeated among the events.
      int start = reply.indexOf("BEGIN:VEVENT\r\n");
      if (header == null) {
        // The header is cut before the VTIMEZONE when there is one, so the merged zones can be
        // placed right after the calendar properties.
        header = reply.substring(0, reply.indexOf(timeZone.isEmpty() ? "BEGIN:VEVENT\r\n" : "BEGIN:VTIMEZONE\r\n"));
      }
      events.append(reply, start, reply.lastIndexOf("END:VCALENDAR\r\n"));
    }
    if (header == null)
      throw new IllegalArgumentException("Leere Terminantwort.");
    // Zones come before all events, in the order they were first seen.
    return header + String.join("", timeZones.values()) + events + "END:VCALENDAR\r\n";
  }

  /**
   * Splits a line at its first colon: group 1 holds the name with its parameters, group 2 holds
   * the value.
   */
  private static final Pattern PROPERTY = Pattern.compile("^([^:]+):(.*)$");
  /**
   * Custom property that records the show-as the organizer asked for. writeReceivedEvent writes it
   * and reads it back on later passes, because it overwrites the busy status itself.
   */
  private static final String ORGANIZER_SHOW_AS = "X-MORGA-ORGANIZER-SHOW-AS";
  /**
   * Basic UTC date-time with a trailing Z, used for DTSTAMP and for timed DTSTART and DTEND.
   */
  private static final DateTimeFormatter UTC = DateTimeFormatter
      .ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

  private InvitationResponseComposer() {}

  /**
   * Answers the occurrence the invitation itself describes, using its own recurrence id, start and
   * end.
   */
  static String reply(CalendarInvitation invitation, String selfEmail, InvitationResponseStatus status, String comment) {
    return reply(invitation, selfEmail, status, comment, invitation.getRecurrenceId(), invitation.getStartEpochMillis(), invitation.getEndEpochMillis());
  }

  /**
   * The VTIMEZONE, if any, must be written before BEGIN:VEVENT because it is a sibling of the
   * event. DTSTAMP is the current time, so two calls never give identical text. PARTSTAT is the
   * enum constant's name, for example ACCEPTED.
   */
  static String reply(CalendarInvitation invitation, String selfEmail, InvitationResponseStatus status,
      String comment, String recurrenceId, long occurrenceStartEpochMillis, long occurrenceEndEpochMillis) {
    StringBuilder value = new StringBuilder();
    line(value, "BEGIN:VCALENDAR");
    line(value, "PRODID:-//Jane Doe//MOrga 0.1//EN");
    line(value, "VERSION:2.0");
    line(value, "CALSCALE:GREGORIAN");
    line(value, "METHOD:REPLY");
    String recurrenceZone = appendRecurrenceTimeZone(value, invitation, recurrenceId);
    line(value, "BEGIN:VEVENT");
    line(value, "UID:" + escape(invitation.getUid()));
    line(value, "DTSTAMP:" + UTC.format(Instant.now()));
    line(value, "SEQUENCE:" + invitation.getSequence());
    // With no zone found, the RECURRENCE-ID is written as a date, as a plain value, or not at all.
    // Otherwise it carries the TZID that matches the VTIMEZONE written above.
    if (recurrenceZone.isBlank()) appendRecurrenceId(value, recurrenceId); else line(value, "RECURRENCE-ID;TZID=" + ICalendarInvitationParser.encodedParameterValue(recurrenceZone) + ":" + recurrenceId);
    if (invitation.isAllDay()) {
      ZoneId zone = ICalendarInvitationParser.zone(invitation.getTimeZoneId());
      DateTimeFormatter date = DateTimeFormatter.BASIC_ISO_DATE;
      // All-day bounds are turned into local dates in the invitation's zone, so a midnight there
      // keeps its own date instead of the UTC date.
      line(value, "DTSTART;VALUE=DATE:" + date.format(Instant.ofEpochMilli(occurrenceStartEpochMillis).atZone(zone).toLocalDate()));
      line(value, "DTEND;VALUE=DATE:" + date.format(Instant.ofEpochMilli(occurrenceEndEpochMillis).atZone(zone).toLocalDate()));
    } else {
      line(value, "DTSTART:" + UTC.format(Instant.ofEpochMilli(occurrenceStartEpochMillis)));
      line(value, "DTEND:" + UTC.format(Instant.ofEpochMilli(occurrenceEndEpochMillis)));
    }
    if (!invitation.getSummary().isBlank()) line(value, "SUMMARY:" + escape(invitation.getSummary()));
    // The organizer address is inserted unescaped, exactly as the invitation holds it.
    line(value, "ORGANIZER:mailto:" + invitation.getOrganizer());
    line(value, "ATTENDEE;PARTSTAT=" + status + ":mailto:" + selfEmail);
    // A null or blank comment is omitted, and any other comment is trimmed and escaped.
    if (comment != null && !comment.isBlank())
      line(value, "COMMENT:" + escape(comment.trim()));
    line(value, "END:VEVENT");
    line(value, "END:VCALENDAR");
    return value.toString();
  }

  /**
   * Proposes new times for the occurrence the invitation itself names.
   */
  static String counter(CalendarInvitation invitation, String selfEmail,
      InvitationResponseStatus status, long proposedStartEpochMillis,
      long proposedEndEpochMillis, String comment) {
    return counter(invitation, selfEmail, status, proposedStartEpochMillis, proposedEndEpochMillis, comment, invitation.getRecurrenceId());
  }

  /**
   * Same layout as reply(), but with METHOD:COUNTER and the proposed start and end in place of the
   * occurrence's times. Here the all-day zone is resolved with the raw calendar passed along as
   * well.
   */
  static String counter(CalendarInvitation invitation, String selfEmail,
      InvitationResponseStatus status, long proposedStartEpochMillis,
      long proposedEndEpochMillis, String comment, String recurrenceId) {
    StringBuilder value = new StringBuilder();
    line(value, "BEGIN:VCALENDAR");
    line(value, "PRODID:-//Jane Doe//MOrga 0.2//EN");
    line(value, "VERSION:2.0");
    line(value, "CALSCALE:GREGORIAN");
    line(value, "METHOD:COUNTER");
    String recurrenceZone = appendRecurrenceTimeZone(value, invitation, recurrenceId);
    line(value, "BEGIN:VEVENT");
    line(value, "UID:" + escape(invitation.getUid()));
    line(value, "DTSTAMP:" + UTC.format(Instant.now()));
    line(value, "SEQUENCE:" + invitation.getSequence());
    if (recurrenceZone.isBlank()) appendRecurrenceId(value, recurrenceId); else line(value, "RECURRENCE-ID;TZID=" + ICalendarInvitationParser.encodedParameterValue(recurrenceZone) + ":" + recurrenceId);
    if (invitation.isAllDay()) {
      ZoneId zone = ICalendarInvitationParser.zone(invitation.getTimeZoneId(), invitation.getRawCalendar());
      line(value, "DTSTART;VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE
          .format(Instant.ofEpochMilli(proposedStartEpochMillis).atZone(zone).toLocalDate()));
      line(value, "DTEND;VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE
          .format(Instant.ofEpochMilli(proposedEndEpochMillis).atZone(zone).toLocalDate()));
    } else {
      line(value, "DTSTART:" + UTC.format(Instant.ofEpochMilli(proposedStartEpochMillis)));
      line(value, "DTEND:" + UTC.format(Instant.ofEpochMilli(proposedEndEpochMillis)));
    }
    if (!invitation.getSummary().isBlank())
      line(value, "SUMMARY:" + escape(invitation.getSummary()));
    line(value, "ORGANIZER:mailto:" + invitation.getOrganizer());
    line(value, "ATTENDEE;PARTSTAT=" + status + ":mailto:" + selfEmail);
    if (comment != null && !comment.isBlank())
      line(value, "COMMENT:" + escape(comment.trim()));
    line(value, "END:VEVENT");
    line(value, "END:VCALENDAR");
    return value.toString();
  }

  /**
   * Acts only on a local date-time id of eight digits, T and six digits. An id ending in Z, or a
   * date-only id, returns "" at once. The TZID is read from the event's RECURRENCE-ID line, or
   * from DTSTART when there is none, and the zone's definition is appended before the id is
   * returned.
   */
  private static String appendRecurrenceTimeZone(StringBuilder value,
      CalendarInvitation invitation, String recurrenceId) {
    if (recurrenceId == null || !recurrenceId.matches("[0-9]{8}T[0-9]{6}")) return "";
    String original = CalendarMailScanner.eventPropertyLine(invitation.getRawCalendar(), "RECURRENCE-ID");
    if (original.isBlank()) original = CalendarMailScanner.eventPropertyLine(invitation.getRawCalendar(), "DTSTART");
    int separator = ICalendarInvitationParser.valueSeparator(original);
    // A line with no value separator yields no zone.
    String zone = separator < 0 ? "" : ICalendarInvitationParser.parameter(original.substring(0, separator), "TZID");
    if (!zone.isBlank()) appendTimeZone(value, invitation, zone);
    return zone;
  }

  /**
   * Copies the first VTIMEZONE in the raw calendar whose unescaped TZID equals zone, line by line
   * and including its STANDARD and DAYLIGHT parts. If none matches, a definition is generated from
   * the resolved ZoneId.
   */
  private static void appendTimeZone(StringBuilder value, CalendarInvitation invitation, String zone) {
    List<String> current = null;
    for (String raw : ICalendarInvitationParser.unfold(invitation.getRawCalendar()).split("\r\n")) {
      // Collection starts at each BEGIN:VTIMEZONE and is discarded at its END when the TZID
      // differs.
      if (raw.equalsIgnoreCase("BEGIN:VTIMEZONE")) current = new java.util.ArrayList<>();
      if (current != null) current.add(raw);
      if (raw.equalsIgnoreCase("END:VTIMEZONE") && current != null) {
        if (zone.equals(ICalendarInvitationParser.unescape(propertyValue(current, "TZID")))) {
          for (String line : current) line(value, line);
          return;
        }
        current = null;
      }
    }
    ZoneId resolved = ICalendarInvitationParser.zone(zone, invitation.getRawCalendar());
    String definition = SchedulingTimeZone.write(resolved);
    // Renames the generated TZID line to the escaped original zone text, so it matches the TZID
    // parameter written on RECURRENCE-ID. If no such exact line exists, the definition is appended
    // unchanged.
    value.append(definition.replace("\r\nTZID:" + resolved.getId() + "\r\n",
        "\r\nTZID:" + escape(zone) + "\r\n"));
  }

  /**
   * Whole-series form: an empty recurrence id and zero times, with entireSeries set.
   */
  static String calendarWithSelfPartstat(String raw, String selfEmail, InvitationResponseStatus status) {
    return calendarWithSelfPartstat(raw, selfEmail, status, "", 0, 0, true);
  }

  static String receivedInvitationCalendar(String raw, String selfEmail, InvitationResponseStatus status) {
    return receivedInvitationCalendar(raw, selfEmail, status, "", 0, 0, true);
  }

  /**
   * Updates PARTSTAT first. A decline is stored as it is. For any other answer, each targeted
   * VEVENT is rewritten by writeReceivedEvent and every other line is copied. An event is targeted
   * when the whole series is meant, when there is no recurrence id, or when its RECURRENCE-ID
   * equals the id ignoring case. A master has an empty RECURRENCE-ID, so it is left alone when one
   * occurrence is targeted.
   */
  static String receivedInvitationCalendar(String raw, String selfEmail, InvitationResponseStatus status,
      String recurrenceId, long occurrenceStartEpochMillis, long occurrenceEndEpochMillis, boolean entireSeries) {
    String stored = calendarWithSelfPartstat(raw, selfEmail, status, recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis, entireSeries);
    if (status == InvitationResponseStatus.DECLINED) return stored;
    StringBuilder result = new StringBuilder();
    List<String> event = null;
    for (String value : ICalendarInvitationParser.unfold(stored).split("\r\n")) {
      if (value.equalsIgnoreCase("BEGIN:VEVENT")) event = new java.util.ArrayList<>();
      if (event == null) line(result, value);
      else {
        event.add(value);
        if (value.equalsIgnoreCase("END:VEVENT")) {
          if (entireSeries || recurrenceId == null || recurrenceId.isBlank()
              || recurrenceId.equalsIgnoreCase(propertyValue(event, "RECURRENCE-ID"))) writeReceivedEvent(result, event, status);
          else event.forEach(item -> line(result, item));
          event = null;
        }
      }
    }
    return result.toString();
  }

  /**
   * A cancelled event is copied untouched. Otherwise the requested show-as is taken from the
   * stored custom property if it says FREE, BUSY or TENTATIVE, and from the event itself
   * otherwise. The stored busy status is TENTATIVE when either the answer or the request is
   * tentative, and BUSY in all other cases. For example, an accepted FREE request stores BUSY and
   * keeps FREE in the custom property.
   */
  private static void writeReceivedEvent(StringBuilder result, List<String> event, InvitationResponseStatus response) {
    String raw = String.join("\r\n", event);
    if ("CANCELLED".equalsIgnoreCase(CalendarMailScanner.property(raw, "STATUS"))) {
      event.forEach(value -> line(result, value));
      return;
    }
    CalendarShowAs showAs = switch (CalendarMailScanner.property(raw, ORGANIZER_SHOW_AS)) {
      case "FREE" -> CalendarShowAs.FREE;
      case "BUSY" -> CalendarShowAs.BUSY;
      case "TENTATIVE" -> CalendarShowAs.TENTATIVE;
      default -> CalendarShowAs.fromCalendar(raw);
    };
    CalendarShowAs requested = showAs;
    showAs = response == InvitationResponseStatus.TENTATIVE || requested == CalendarShowAs.TENTATIVE
        ? CalendarShowAs.TENTATIVE : CalendarShowAs.BUSY;
    // depth rises before the checks and falls after them, so the VEVENT's own BEGIN and END lines
    // are both seen at depth 1 and lines inside a nested VALARM are seen at 2.
    int depth = 0;
    for (String value : event) {
      String name = propertyName(value);
      if (name.equals("BEGIN")) depth++;
      // The three fresh properties go just before END:VEVENT, so each appears exactly once in the
      // event.
      if (depth == 1 && value.equalsIgnoreCase("END:VEVENT")) {
        line(result, "TRANSP:OPAQUE");
        line(result, "X-MICROSOFT-CDO-BUSYSTATUS:" + showAs.name());
        line(result, ORGANIZER_SHOW_AS + ":" + requested.name());
      }
      // Drops older copies of these four properties only at event level. The END:VEVENT line
      // itself is still written, since its name is END.
      if (depth != 1 || !List.of("TRANSP", "X-MICROSOFT-CDO-BUSYSTATUS",
          "X-MICROSOFT-MSNCALENDAR-BUSYSTATUS", ORGANIZER_SHOW_AS).contains(name)) line(result, value);
      if (name.equals("END")) depth--;
    }
  }


  /**
   * An eight-digit id is written with VALUE=DATE, and any other value, for example one ending in
   * Z, is written as it is. A null or blank id writes nothing.
   */
  private static void appendRecurrenceId(StringBuilder value, String recurrenceId) {
    if (recurrenceId == null || recurrenceId.isBlank()) return;
    String name = recurrenceId.matches("[0-9]{8}") ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:";
    line(value, name + recurrenceId);
  }

  /**
   * A request for the whole series, or one without a recurrence id, updates every event. Otherwise
   * only the matching occurrence is updated, or created.
   */
  static String calendarWithSelfPartstat(String raw, String selfEmail, InvitationResponseStatus status,
      String recurrenceId, long occurrenceStartEpochMillis, long occurrenceEndEpochMillis, boolean entireSeries) {
    if (entireSeries || recurrenceId == null || recurrenceId.isBlank())
      return calendarWithWholePartstat(raw, selfEmail, status);
    return calendarWithOccurrencePartstat(raw, selfEmail, status, recurrenceId,
        occurrenceStartEpochMillis, occurrenceEndEpochMillis);
  }

  /**
   * Removes METHOD lines and blank lines and trims every line. Every ATTENDEE inside an event
   * whose address matches selfEmail is rewritten with the new status. Only the first VEVENT gets a
   * self attendee added when it has none.
   */
  private static String calendarWithWholePartstat(String raw, String selfEmail, InvitationResponseStatus status) {
    String unfolded = ICalendarInvitationParser.unfold(raw);
    StringBuilder result = new StringBuilder();
    boolean inEvent = false;
    boolean firstEvent = true;
    boolean selfFound = false;
    // Removing CR and splitting on LF accepts both CRLF and bare-LF input. Unfolding first keeps a
    // continuation line from being trimmed apart from its property.
    for (String original : unfolded.replace("\r", "").split("\n")) {
      String trimmed = original.trim();
      if (trimmed.regionMatches(true, 0, "METHOD:", 0, 7)) continue;
      if (trimmed.equalsIgnoreCase("BEGIN:VEVENT")) {
        inEvent = true;
        selfFound = false;
        line(result, trimmed);
        continue;
      }
      if (inEvent && trimmed.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
        Matcher matcher = PROPERTY.matcher(trimmed);
        if (matcher.matches() && sameMail(ICalendarInvitationParser.mailValue(matcher.group(2)), selfEmail)) {
          StringBuilder left = new StringBuilder("ATTENDEE");
          // Keeps every parameter except the old PARTSTAT. For example,
          // ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION becomes
          // ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED:mailto: followed by selfEmail.
          for (String part : matcher.group(1).split(";"))
            if (!part.equalsIgnoreCase("ATTENDEE")
                && !part.toUpperCase(Locale.ROOT).startsWith("PARTSTAT="))
              left.append(';').append(part);
          line(result, left + ";PARTSTAT=" + status + ":mailto:" + selfEmail);
          selfFound = true;
          continue;
        }
      }
      if (trimmed.equalsIgnoreCase("END:VEVENT")) {
        if (firstEvent && !selfFound)
          line(result, "ATTENDEE;PARTSTAT=" + status + ":mailto:" + selfEmail);
        line(result, trimmed);
        inEvent = false;
        firstEvent = false;
      } else if (!trimmed.isBlank()) {
        line(result, trimmed);
      }
    }
    return result.toString();
  }

  /**
   * Buffers each VEVENT and remembers the first one without RECURRENCE-ID as the master. The event
   * whose RECURRENCE-ID matches gets the new PARTSTAT. If no event matched by END:VCALENDAR and a
   * master exists, a new exception event built from the master is inserted just before that line.
   * Without either, the calendar comes back with only METHOD and blank lines removed.
   */
  private static String calendarWithOccurrencePartstat(String raw, String selfEmail,
      InvitationResponseStatus status, String recurrenceId, long occurrenceStartEpochMillis,
      long occurrenceEndEpochMillis) {
    String unfolded = ICalendarInvitationParser.unfold(raw);
    StringBuilder result = new StringBuilder();
    List<String> event = null;
    List<String> master = null;
    boolean occurrenceFound = false;
    for (String original : unfolded.replace("\r", "").split("\n")) {
      String trimmed = original.trim();
      if (trimmed.regionMatches(true, 0, "METHOD:", 0, 7)) continue;
      if (trimmed.equalsIgnoreCase("BEGIN:VEVENT")) {
        event = new java.util.ArrayList<>();
        event.add(trimmed);
        continue;
      }
      if (event != null) {
        event.add(trimmed);
        if (trimmed.equalsIgnoreCase("END:VEVENT")) {
          String currentRecurrenceId = propertyValue(event, "RECURRENCE-ID");
          // The copy holds the master's lines as they were read.
          if (currentRecurrenceId.isBlank() && master == null)
            master = new java.util.ArrayList<>(event);
          if (currentRecurrenceId.equalsIgnoreCase(recurrenceId)) {
            event = eventWithPartstat(event, selfEmail, status);
            occurrenceFound = true;
          }
          event.forEach(value -> line(result, value));
          event = null;
        }
        continue;
      }
      // occurrenceFound ensures the exception event is inserted at most once.
      if (trimmed.equalsIgnoreCase("END:VCALENDAR") && !occurrenceFound && master != null) {
        exceptionFromMaster(master, selfEmail, status, recurrenceId, occurrenceStartEpochMillis,
            occurrenceEndEpochMillis).forEach(value -> line(result, value));
        occurrenceFound = true;
      }
      if (!trimmed.isBlank()) line(result, trimmed);
    }
    return result.toString();
  }

  /**
   * Rewrites every matching self ATTENDEE in one buffered event, and adds one before END:VEVENT
   * when none matched.
   */
  private static List<String> eventWithPartstat(List<String> source, String selfEmail,
      InvitationResponseStatus status) {
    List<String> result = new java.util.ArrayList<>();
    boolean selfFound = false;
    for (String value : source) {
      if (value.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
        Matcher matcher = PROPERTY.matcher(value);
        if (matcher.matches() && sameMail(ICalendarInvitationParser.mailValue(matcher.group(2)), selfEmail)) {
          result.add(attendeeWithStatus(matcher.group(1), selfEmail, status));
          selfFound = true;
          continue;
        }
      }
      if (value.equalsIgnoreCase("END:VEVENT") && !selfFound)
        result.add("ATTENDEE;PARTSTAT=" + status + ":mailto:" + selfEmail);
      result.add(value);
    }
    return result;
  }

  /**
   * Copies the master without its recurrence rules and times, then adds the occurrence's own
   * RECURRENCE-ID and start and end, as dates for an all-day occurrence and in UTC otherwise.
   */
  private static List<String> exceptionFromMaster(List<String> master, String selfEmail,
      InvitationResponseStatus status, String recurrenceId, long occurrenceStartEpochMillis,
      long occurrenceEndEpochMillis) {
    List<String> result = new java.util.ArrayList<>();
    boolean selfFound = false;
    for (String value : master) {
      String name = propertyName(value);
      // The occurrence supplies its own id and times below, so recurrence and timing lines from
      // the master are dropped.
      if (name.equals("RRULE") || name.equals("RDATE") || name.equals("EXDATE")
          || name.equals("RECURRENCE-ID") || name.equals("DTSTART") || name.equals("DTEND")
          || name.equals("DURATION")) continue;
      if (value.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
        Matcher matcher = PROPERTY.matcher(value);
        if (matcher.matches() && sameMail(ICalendarInvitationParser.mailValue(matcher.group(2)), selfEmail)) {
          result.add(attendeeWithStatus(matcher.group(1), selfEmail, status));
          selfFound = true;
          continue;
        }
      }
      if (value.equalsIgnoreCase("END:VEVENT")) {
        if (recurrenceId.matches("[0-9]{8}")) {
          LocalDate day = LocalDate.parse(recurrenceId, DateTimeFormatter.BASIC_ISO_DATE);
          // The length in whole days is rounded, so a 25-hour span caused by a clock change counts
          // as 1 day. For example, 172800000 ms gives 2.0 and an end date two days after the id.
          long days = Math.round((occurrenceEndEpochMillis - occurrenceStartEpochMillis) / 86_400_000.0);
          result.add("RECURRENCE-ID;VALUE=DATE:" + recurrenceId);
          result.add("DTSTART;VALUE=DATE:" + recurrenceId);
          result.add("DTEND;VALUE=DATE:" + DateTimeFormatter.BASIC_ISO_DATE.format(day.plusDays(days)));
        } else {
          // A non-date id is written unchanged, while start and end are written in UTC.
          result.add("RECURRENCE-ID:" + recurrenceId);
          result.add("DTSTART:" + UTC.format(Instant.ofEpochMilli(occurrenceStartEpochMillis)));
          result.add("DTEND:" + UTC.format(Instant.ofEpochMilli(occurrenceEndEpochMillis)));
        }
        // The self attendee is added only when the master did not list selfEmail.
        if (!selfFound) result.add("ATTENDEE;PARTSTAT=" + status + ":mailto:" + selfEmail);
      }
      result.add(value);
    }
    return result;
  }

  /**
   * Same parameter rewrite as in calendarWithWholePartstat: keeps every parameter except PARTSTAT
   * and replaces the value with mailto: followed by selfEmail.
   */
  private static String attendeeWithStatus(String left, String selfEmail,
      InvitationResponseStatus status) {
    StringBuilder updated = new StringBuilder("ATTENDEE");
    for (String part : left.split(";"))
      if (!part.equalsIgnoreCase("ATTENDEE")
          && !part.toUpperCase(Locale.ROOT).startsWith("PARTSTAT="))
        updated.append(';').append(part);
    return updated + ";PARTSTAT=" + status + ":mailto:" + selfEmail;
  }

  /**
   * Takes the text before the first colon, then before the first semicolon, trimmed and
   * upper-cased. For example, DTSTART;TZID=X:1 gives DTSTART, and a line with no colon uses the
   * whole line.
   */
  private static String propertyName(String line) {
    int separator = line.indexOf(':');
    String left = separator >= 0 ? line.substring(0, separator) : line;
    return left.split(";", 2)[0].trim().toUpperCase(Locale.ROOT);
  }

  /**
   * Returns the trimmed value of the first line with that name anywhere in the list, nested
   * components included, or "" when there is none.
   */
  private static String propertyValue(List<String> event, String name) {
    for (String line : event) {
      int separator = line.indexOf(':');
      if (separator > 0 && propertyName(line).equalsIgnoreCase(name)) return line.substring(separator + 1).trim();
    }
    return "";
  }

  /**
   * Maps DECLINED to "Cancel", and the other two statuses to "Accept" and "Tentative".
   */
  static String responseLabel(InvitationResponseStatus status) {
    return switch (status) {
      case ACCEPTED -> "Accept";
      case TENTATIVE -> "Tentative";
      case DECLINED -> "Cancel";
    };
  }

  /**
   * Compares trimmed addresses ignoring case. A null on either side never matches.
   */
  private static boolean sameMail(String left, String right) {
    return left != null && right != null && left.trim().equalsIgnoreCase(right.trim());
  }

  /**
   * Backslashes are escaped first so the escapes added afterwards are not doubled. CRLF, CR and LF
   * each become \n, and ; and , gain a backslash, so a;b becomes a\;b.
   */
  private static String escape(String value) {
    return value.replace("\\", "\\\\").replace("\r\n", "\\n")
        .replace("\r", "\\n").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,");
  }

  /**
   * Ends each line with CRLF and never folds long lines.
   */
  private static void line(StringBuilder target, String value) {
    target.append(value).append("\r\n");
  }
}
