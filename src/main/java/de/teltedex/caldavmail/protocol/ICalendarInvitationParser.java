/*
 * Turns iCalendar text into CalendarInvitation values. parse unfolds the text and reads METHOD and
 * the fixed-offset time zones at calendar level. It then walks the first VEVENT by nesting depth,
 * taking event properties at depth 1 and alarm triggers from depth-2 VALARMs. After the walk it
 * derives the end, the reminder lead time and a German display label. parseAll splits the input
 * into VCALENDAR blocks, and parseCalendarEvents rewraps each VEVENT with the block's METHOD and
 * VTIMEZONE components so parse sees one event at a time. Strict mode checks nesting first and
 * rethrows per-event failures.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.zone.ZoneRulesException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ICalendarInvitationParser {
  private static final DateTimeFormatter DISPLAY_DATE_TIME =
      DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY);
  private static final DateTimeFormatter DISPLAY_DATE =
      DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY);
  /**
   * Group 1 holds weeks, which stand alone; group 2 holds optional days; group 3 holds the time
   * part without its T. "P1DT2H" gives group 2 "1" and group 3 "2H". "P" matches with all groups
   * null and "PT" matches with an empty group 3; calendarDuration rejects both.
   */
  private static final Pattern CALENDAR_DURATION = Pattern.compile(
      "P(?:(\\d+)W|(?:(\\d+)D)?(?:T((?:\\d+H)?(?:\\d+M)?(?:\\d+S)?))?)",
      Pattern.CASE_INSENSITIVE);

  /**
   * days is applied calendar-wise in a zone, and elapsed is the exact time part, null when the
   * duration has no T section.
   */
  record CalendarDuration(long days, Duration elapsed) {}

  private ICalendarInvitationParser() {
  }

  /**
   * Non-file mode: a timed event without DTEND or DURATION gets a one-hour end, and times without
   * a zone use the context default zone.
   */
  static CalendarInvitation parse(String raw) throws Exception {
    return parse(raw, false);
  }

  /**
   * File mode: a timed event without DTEND or DURATION ends at its own start.
   */
  static CalendarInvitation parseFileEvent(String raw) throws Exception {
    return parse(raw, true);
  }

  /** Parst ein Datei-Ereignis mit ausdrücklich vorgegebener Standardzeitzone. */
  static CalendarInvitation parseFileEvent(String raw, ZoneId defaultTimeZone) throws Exception {
    return parse(raw, true, defaultTimeZone);
  }

  private static CalendarInvitation parse(String raw, boolean fileEvent) throws Exception {
    return parse(raw, fileEvent, CalendarParsingContext.zone());
  }

  /**
   * Liest das erste VEVENT; Zeitangaben ohne TZID werden in der übergebenen
   * Standardzeitzone interpretiert.
   */
  private static CalendarInvitation parse(String raw, boolean fileEvent, ZoneId defaultTimeZone)
      throws Exception {
    // Null or blank input fails with a checked Exception before any unfolding.
    if (raw == null || raw.isBlank()) {
      throw new Exception("Kalenderdaten fehlen.");
    }
    // Unfolding comes first so that folded property lines are whole before the text is split into
    // lines.
    String unfolded = unfold(raw);
    // Maps TZIDs to fixed offsets taken from the VTIMEZONE blocks outside events; lookups use
    // getOrDefault, so unmapped TZIDs pass through unchanged.
    Map<String, String> fixedOffsets =
        CalendarFileCodec.fixedTimezoneOffsets(timeZoneComponents(unfolded));
    // Read only outside VEVENT blocks; it is an empty string when absent.
    String method = propertyOutsideEvent(unfolded, "METHOD").toUpperCase(Locale.ROOT);
    // 0 before the first VEVENT, 1 inside it, 2 or more inside nested components such as VALARM.
    int eventDepth = 0;
    String uid = "";
    int sequence = 0;
    String summary = "";
    String description = "";
    String location = "";
    String organizer = "";
    List<String> attendees = new ArrayList<>();
    Instant start = null;
    // null here, and for duration and alarmTrigger, means "not present", which is distinct from an
    // empty value.
    String endValue = null;
    String endZone = "";
    String duration = null;
    boolean allDay = false;
    String timeZone = "";
    String recurrence = "";
    String recurrenceId = "";
    List<CalendarAttachmentData> attachments = new ArrayList<>();
    List<String> reminderTriggers = new ArrayList<>();
    boolean inAlarm = false;
    String alarmAction = "";
    String alarmTrigger = null;

    // Removing CR lets both CRLF and bare LF input split into the same lines.
    for (String original : unfolded.replace("\r", "").split("\n")) {
      String line = original.trim();
      if (eventDepth == 0) {
        // Nur das erste VEVENT wird gelesen.
        if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
          eventDepth = 1;
        }
      } else if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
        eventDepth++;
        if (eventDepth == 2 && line.equalsIgnoreCase("BEGIN:VALARM")) {
          inAlarm = true;
          alarmAction = "";
          alarmTrigger = null;
        }
      } else if (line.regionMatches(true, 0, "END:", 0, 4)) {
        // A depth-2 alarm is kept only if it had an accepted trigger and its ACTION is empty,
        // DISPLAY or AUDIO; any other action discards it. inAlarm is cleared on any depth-2 END.
        if (eventDepth == 2) {
          if (inAlarm && line.equalsIgnoreCase("END:VALARM") && alarmTrigger != null
              && (alarmAction.isEmpty() || alarmAction.equals("DISPLAY")
              || alarmAction.equals("AUDIO"))) {
            reminderTriggers.add(alarmTrigger);
          }
          inAlarm = false;
        }
        eventDepth--;
        // Returning to depth 0 means END:VEVENT, so later events in the same text are never read.
        if (eventDepth == 0) {
          break;
        }
      } else if (eventDepth == 1 || (eventDepth == 2 && inAlarm)) {
        int separator = valueSeparator(line);
        // Skips lines that have no colon outside quotes, or that start with a colon and so have no
        // property name.
        if (separator <= 0) {
          continue;
        }
        String left = line.substring(0, separator);
        String value = line.substring(separator + 1);
        // The name is the text before the first ';', upper-cased; the parameters stay in left.
        String property = left.split(";", 2)[0].toUpperCase(Locale.ROOT);
        if (inAlarm) {
          if (property.equals("ACTION")) {
            alarmAction = value.trim().toUpperCase(Locale.ROOT);
          }
          // Nur relative Auslöser bezogen auf den Beginn werden übernommen.
          if (property.equals("TRIGGER")) {
            // Absolute DATE-TIME triggers and END-related triggers leave alarmTrigger unchanged;
            // among the accepted ones, the last TRIGGER in the alarm wins.
            String related = parameter(left, "RELATED");
            String valueType = parameter(left, "VALUE");
            if ((related.isEmpty() || related.equalsIgnoreCase("START"))
                && (valueType.isEmpty() || valueType.equalsIgnoreCase("DURATION"))) {
              alarmTrigger = value.trim();
            }
          }
          // Alarm properties never reach the event switch, so an alarm DESCRIPTION cannot
          // overwrite the event's.
          continue;
        }
        switch (property) {
          // For single-valued properties a repeated line overwrites the earlier one; ATTENDEE
          // lines accumulate instead.
          case "UID" -> uid = unescape(value);
          case "SEQUENCE" -> {
            try {
              // An unparsable SEQUENCE keeps the previous value, which starts at 0.
              sequence = Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
            }
          }
          case "SUMMARY" -> summary = unescape(value);
          case "DESCRIPTION" -> description = unescape(value);
          case "LOCATION" -> location = unescape(value);
          case "ORGANIZER" -> organizer = mailValue(value);
          case "ATTENDEE" -> {
            String attendee = mailValue(value);
            if (!attendee.isBlank()) {
              attendees.add(attendee);
            }
          }
          case "DTSTART" -> {
            timeZone = parameter(left, "TZID");
            // A UTC value ending in Z without a TZID is labelled "UTC", so the display zone
            // follows it.
            if (timeZone.isBlank() && value.trim().toUpperCase(Locale.ROOT).endsWith("Z")) {
              timeZone = "UTC";
            }
            // A value of eight characters (a date-only value) or VALUE=DATE marks the event as
            // all-day.
            allDay = value.trim().length() == 8 || "DATE".equalsIgnoreCase(parameter(left, "VALUE"));
            start = parseDate(
                value,
                fixedOffsets.getOrDefault(timeZone, timeZone),
                defaultTimeZone);
          }
          case "DTEND" -> {
            // DTEND is parsed only after the loop, because its zone falls back to DTSTART's TZID,
            // which may appear later.
            endValue = value;
            endZone = parameter(left, "TZID");
          }
          case "DURATION" -> {
            // A second DURATION throws an unchecked exception that leaves parse uncaught.
            if (duration != null) {
              throw new IllegalArgumentException("Der Kalendertermin enthält mehrere Dauern.");
            }
            duration = value.trim();
          }
          case "RRULE" -> recurrence = value.trim().toUpperCase(Locale.ROOT);
          case "RECURRENCE-ID" -> {
            recurrenceId = value.trim();
            // The RECURRENCE-ID TZID fills in only when no zone is set yet; a later DTSTART
            // overwrites it anyway.
            if (timeZone.isBlank()) {
              timeZone = parameter(left, "TZID");
            }
          }
          case "ATTACH" -> {
            // Only inline attachments (ENCODING=BASE64 or VALUE=BINARY) are recorded, and URI
            // attachments are skipped; size is the decoded byte count, and the encoded text is
            // kept as given.
            if ("BASE64".equalsIgnoreCase(parameter(left, "ENCODING"))
                || "BINARY".equalsIgnoreCase(parameter(left, "VALUE"))) {
              String encoded = value.trim();
              int size = 0;
              try {
                size = Base64.getDecoder().decode(encoded).length;
              } catch (IllegalArgumentException ignored) {
                // Bei ungültigem Base64 bleibt die Größe 0.
              }
              attachments.add(new CalendarAttachmentData(
                  parameter(left, "FILENAME"),
                  parameter(left, "FMTTYPE"),
                  size,
                  encoded));
            }
          }
          default -> {
          }
        }
      }
    }
    // A UID is required even for REPLY and CANCEL.
    if (uid.isBlank()) {
      throw new Exception("Kalenderdaten enthalten keine UID.");
    }
    // REPLY or CANCEL without DTSTART counts as a status-only message; it gets no reminder, an
    // empty label, and its DURATION is ignored.
    boolean partialStatusOnly = start == null && (method.equals("REPLY") || method.equals("CANCEL"));
    if (start == null && !partialStatusOnly) {
      throw new Exception("Kalenderdaten enthalten keinen gültigen Startzeitpunkt.");
    }
    if (partialStatusOnly) {
      // REPLY oder CANCEL ohne DTSTART erhält einen Platzhalter-Start.
      start = Instant.EPOCH;
    }
    // The display zone comes from DTSTART's TZID (or RECURRENCE-ID's, or "UTC"), mapped through
    // the fixed offsets; a blank id falls back to the default zone, and an unknown id throws
    // IllegalArgumentException from zone.
    String displayTimeZoneId = fixedOffsets.getOrDefault(timeZone, timeZone);
    ZoneId displayZone = displayTimeZoneId.isBlank()
        ? defaultTimeZone
        : zone(displayTimeZoneId);
    Instant end;
    if (endValue != null) {
      // This conflict is checked only here, so DTEND together with DURATION fails regardless of
      // their order in the event.
      if (duration != null) {
        throw new IllegalArgumentException("Der Kalendertermin enthält ein Ende und eine Dauer.");
      }
      // A DTEND without its own TZID inherits DTSTART's zone.
      String effectiveEndZone = endZone.isBlank() ? timeZone : endZone;
      end = parseDate(
          endValue,
          fixedOffsets.getOrDefault(effectiveEndZone, effectiveEndZone),
          defaultTimeZone);
    } else if (duration != null && !partialStatusOnly) {
      // The duration is applied in the display zone, so day parts follow local calendar days.
      end = eventEnd(start, displayZone, duration, allDay);
    } else {
      // Defaults: an all-day event ends at the same local time on the next day; a file event ends
      // at its start; otherwise the end is 3,600 seconds, one hour, after the start.
      end = allDay
          ? start.atZone(displayZone).plusDays(1).toInstant()
          : (fileEvent ? start : start.plusSeconds(3_600));
    }
    Integer reminderMinutes =
        partialStatusOnly ? null : reminderMinutes(reminderTriggers, start, displayZone);
    String periodLabel = partialStatusOnly ? "" : periodLabel(start, end, displayZone, allDay);
    return new CalendarInvitation(
        method,
        uid,
        sequence,
        summary,
        description,
        location,
        organizer,
        attendees,
        start.toEpochMilli(),
        end.toEpochMilli(),
        displayZone.getId(),
        recurrence,
        recurrenceId,
        reminderMinutes,
        attachments,
        periodLabel,
        normalizeLineEndings(raw),
        allDay);
  }

  /**
   * Addiert die Tage kalendarisch in der Zone und den Zeitanteil als echte Dauer.
   */
  static Instant eventEnd(Instant start, ZoneId zone, String duration, boolean allDay) {
    // Ein führendes '+' ändert die Dauer nicht.
    CalendarDuration parsed = calendarDuration(
        duration.startsWith("+") ? duration.substring(1) : duration);
    // All-day events accept only day or week durations; any time part, even PT0S, is rejected.
    if (allDay && parsed.elapsed() != null) {
      throw invalidDuration();
    }
    // Days are added on the local calendar; P1D from local midnight before a DST switch ends at
    // the next midnight, 23 or 25 hours later, whereas PT24H always adds exactly 24 hours. A
    // leading '-' does not match the pattern and throws.
    Instant end = start.atZone(zone).plusDays(parsed.days()).toInstant();
    return parsed.elapsed() == null ? end : end.plus(parsed.elapsed());
  }

  static CalendarDuration calendarDuration(String duration) {
    Matcher parts = CALENDAR_DURATION.matcher(duration);
    if (!parts.matches()
        || (parts.group(1) == null && parts.group(2) == null && parts.group(3) == null)
        || (parts.group(3) != null && parts.group(3).isEmpty())) {
      throw invalidDuration();
    }
    // "P2W" gives 2 × 7 = 14 days with elapsed null; "P1DT30M" gives 1 day plus
    // Duration.parse("PT30M"), which is 30 minutes. Week overflow throws ArithmeticException, and
    // an oversized number throws NumberFormatException.
    long days = parts.group(1) != null
        ? Math.multiplyExact(Long.parseLong(parts.group(1)), 7L)
        : parts.group(2) == null ? 0L : Long.parseLong(parts.group(2));
    return new CalendarDuration(
        days,
        parts.group(3) == null ? null : Duration.parse("PT" + parts.group(3)));
  }

  private static IllegalArgumentException invalidDuration() {
    return new IllegalArgumentException("Der Kalendertermin enthält eine ungültige Dauer.");
  }

  static List<CalendarInvitation> parseAll(String raw) throws Exception {
    return parseAll(raw, false);
  }

  /**
   * Each VCALENDAR block is parsed on its own with its own METHOD and time zones, and text between
   * blocks is discarded. An unterminated last block is still parsed. Input without any
   * BEGIN:VCALENDAR is parsed as a whole. Blank input yields an empty list even in strict mode.
   */
  static List<CalendarInvitation> parseAll(String raw, boolean requireComplete) throws Exception {
    if (raw == null || raw.isBlank()) {
      return List.of();
    }
    String unfolded = unfold(raw);
    if (requireComplete) {
      // In strict mode, malformed nesting throws before any event is parsed.
      validateCalendarStructure(unfolded);
    }
    List<CalendarInvitation> invitations = new ArrayList<>();
    StringBuilder calendar = null;
    boolean sawCalendar = false;
    for (String line : unfolded.replace("\r", "").split("\n")) {
      String trimmed = line.trim();
      if (trimmed.equalsIgnoreCase("BEGIN:VCALENDAR")) {
        // A second BEGIN:VCALENDAR before an END drops the partial block in lenient mode; strict
        // validation has already rejected that case.
        calendar = new StringBuilder();
      }
      if (calendar != null) {
        calendar.append(line).append("\r\n");
      }
      if (trimmed.equalsIgnoreCase("END:VCALENDAR") && calendar != null) {
        invitations.addAll(parseCalendarEvents(calendar.toString(), requireComplete));
        sawCalendar = true;
        calendar = null;
      }
    }
    if (calendar != null) {
      invitations.addAll(parseCalendarEvents(calendar.toString(), requireComplete));
    }
    // Ohne VCALENDAR-Hülle werden die Ereignisse direkt aus den Rohdaten gelesen.
    if (!sawCalendar && calendar == null) {
      return parseCalendarEvents(unfolded, requireComplete);
    }
    return invitations;
  }

  /** Prüft, dass alle Komponenten korrekt verschachtelt und abgeschlossen sind. */
  private static void validateCalendarStructure(String unfolded) {
    // A stack of open component names: the outermost one must be VCALENDAR, VCALENDAR cannot nest,
    // a VEVENT must sit directly in a VCALENDAR, and each END must match the top name. Property
    // lines outside every component are rejected. For example, BEGIN:VCALENDAR, BEGIN:VEVENT,
    // END:VCALENDAR pops VEVENT against VCALENDAR and throws.
    ArrayDeque<String> components = new ArrayDeque<>();
    for (String raw : unfolded.replace("\r", "").split("\n")) {
      String line = raw.trim().toUpperCase(Locale.ROOT);
      if (line.isEmpty()) {
        continue;
      }
      if (line.startsWith("BEGIN:")) {
        String component = line.substring(6);
        if (component.isBlank()
            || (components.isEmpty() && !component.equals("VCALENDAR"))
            || (component.equals("VCALENDAR") && !components.isEmpty())
            || (component.equals("VEVENT") && !"VCALENDAR".equals(components.peek()))) {
          throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
        }
        components.push(component);
      } else if (line.startsWith("END:")) {
        if (components.isEmpty() || !components.pop().equals(line.substring(4))) {
          throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
        }
      } else if (components.isEmpty()) {
        throw new IllegalArgumentException("Kalendereigenschaft außerhalb eines Kalenderobjekts.");
      }
    }
    if (!components.isEmpty()) {
      throw new IllegalArgumentException("Unvollständige Kalenderkomponenten.");
    }
  }

  /**
   * Each VEVENT is copied into a minimal calendar with this block's METHOD and every VTIMEZONE,
   * because parse reads only the first event. parse(wrapped) uses non-file mode and the context
   * default zone.
   */
  private static List<CalendarInvitation> parseCalendarEvents(String unfolded,
      boolean strictRecurrence)
      throws Exception {
    String method = propertyOutsideEvent(unfolded, "METHOD");
    String timeZones = timeZoneComponents(unfolded);
    List<CalendarInvitation> invitations = new ArrayList<>();
    StringBuilder event = null;
    for (String line : unfolded.replace("\r", "").split("\n")) {
      if (line.trim().equalsIgnoreCase("BEGIN:VEVENT")) {
        event = new StringBuilder("BEGIN:VEVENT\r\n");
      } else if (event != null) {
        event.append(line).append("\r\n");
        if (line.trim().equalsIgnoreCase("END:VEVENT")) {
          String wrapped = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:" + method + "\r\n"
              + timeZones + event + "END:VCALENDAR\r\n";
          try {
            CalendarInvitation invitation = parse(wrapped);
            if (strictRecurrence) {
              // Im strikten Modus müssen auch RDATE und EXDATE gültig sein.
              ZoneId zone = zone(invitation.getTimeZoneId());
              CalDavEventReader.recurrenceDates(wrapped, "RDATE", zone, true);
              CalDavEventReader.recurrenceDates(wrapped, "EXDATE", zone, true);
            }
            invitations.add(invitation);
          } catch (Exception invalid) {
            if (strictRecurrence) {
              throw invalid;
            }
          }
          event = null;
        }
      }
    }
    return invitations;
  }

  /**
   * Collects the VTIMEZONE blocks that lie outside VEVENTs, keeping their lines untrimmed with
   * CRLF; a block without END:VTIMEZONE is not returned.
   */
  static String timeZoneComponents(String unfolded) {
    StringBuilder components = new StringBuilder();
    StringBuilder current = null;
    boolean inEvent = false;
    for (String line : unfolded.replace("\r", "").split("\n")) {
      String trimmed = line.trim();
      if (trimmed.equalsIgnoreCase("BEGIN:VEVENT")) {
        inEvent = true;
      }
      if (!inEvent) {
        if (trimmed.equalsIgnoreCase("BEGIN:VTIMEZONE")) {
          current = new StringBuilder();
        }
        if (current != null) {
          current.append(line).append("\r\n");
        }
        if (trimmed.equalsIgnoreCase("END:VTIMEZONE") && current != null) {
          components.append(current);
          current = null;
        }
      }
      if (trimmed.equalsIgnoreCase("END:VEVENT")) {
        inEvent = false;
      }
    }
    return components.toString();
  }

  /**
   * Returns the first line outside any VEVENT whose name, compared case-insensitively, is followed
   * directly by a colon, with the value trimmed. A line carrying parameters, such as METHOD;X=1:…,
   * does not match. Returns an empty string if nothing matches.
   */
  private static String propertyOutsideEvent(String raw, String target) {
    boolean inEvent = false;
    for (String original : raw.replace("\r", "").split("\n")) {
      String line = original.trim();
      if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
        inEvent = true;
      }
      if (line.equalsIgnoreCase("END:VEVENT")) {
        inEvent = false;
      }
      if (!inEvent && line.regionMatches(true, 0, target + ":", 0, target.length() + 1)) {
        return line.substring(target.length() + 1).trim();
      }
    }
    return "";
  }

  private static Instant parseDate(String value, String timeZoneId, ZoneId defaultTimeZone)
      throws Exception {
    String trimmed = value.trim();
    try {
      // A Z suffix is parsed as UTC whatever TZID was given, and a date-only value maps to the
      // start of that day in the zone.
      if (trimmed.endsWith("Z")) {
        return ZonedDateTime.parse(trimmed, CalendarDates.UTC_DATE_TIME).toInstant();
      }
      ZoneId zone = timeZoneId.isBlank() ? defaultTimeZone : zone(timeZoneId);
      if (trimmed.length() == 8) {
        return LocalDate.parse(trimmed, DateTimeFormatter.BASIC_ISO_DATE)
            .atStartOfDay(zone)
            .toInstant();
      }
      // A local time in a DST gap is shifted later by the gap length, as atZone does.
      return LocalDateTime.parse(trimmed, CalendarDates.LOCAL_DATE_TIME).atZone(zone).toInstant();
    } catch (DateTimeParseException | ZoneRulesException exception) {
      throw new Exception("Nicht unterstütztes Kalenderdatum: " + value);
    }
  }

  static ZoneId zone(String value, String rawCalendar) {
    Map<String, String> fixedOffsets =
        CalendarFileCodec.fixedTimezoneOffsets(timeZoneComponents(unfold(rawCalendar)));
    // The TZID is first looked up among this calendar's fixed-offset time zones, and otherwise
    // resolved by name.
    return zone(fixedOffsets.getOrDefault(value, value));
  }

  static ZoneId zone(String value) {
    // A blank value falls back to the context default zone; resolution failures are rethrown as
    // IllegalArgumentException with the original cause.
    if (value == null || value.isBlank()) {
      return CalendarParsingContext.zone();
    }
    try {
      return CalendarTimeZones.resolve(value);
    } catch (DateTimeException exception) {
      throw new IllegalArgumentException("Nicht unterstützte Kalenderzeitzone: " + value, exception);
    }
  }

  private static String periodLabel(Instant startInstant, Instant endInstant, ZoneId zone,
      boolean allDay) {
    if (allDay) {
      LocalDate start = startInstant.atZone(zone).toLocalDate();
      LocalDate exclusiveEnd = endInstant.atZone(zone).toLocalDate();
      // The all-day end is exclusive, so a start on day D with an end on D+1 shows one date and an
      // end on D+3 shows D – D+2; an end that is not after the start shows the start day only.
      LocalDate end = exclusiveEnd.isAfter(start) ? exclusiveEnd.minusDays(1) : start;
      return start.equals(end)
          ? start.format(DISPLAY_DATE) + " · ganztägig"
          : start.format(DISPLAY_DATE) + " – " + end.format(DISPLAY_DATE) + " · ganztägig";
    }
    java.time.ZonedDateTime start = startInstant.atZone(zone);
    java.time.ZonedDateTime end = endInstant.atZone(zone);
    // On the same local day only the end time is shown, as in "dd.MM.yyyy, HH:mm – HH:mm";
    // otherwise both sides carry their dates.
    if (start.toLocalDate().equals(end.toLocalDate())) {
      return start.format(DISPLAY_DATE_TIME) + " – "
          + end.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"));
    }
    return start.format(DISPLAY_DATE_TIME) + " – " + end.format(DISPLAY_DATE_TIME);
  }

  /**
   * Liefert die größte Vorlaufzeit in Minuten aus den Auslösern vor oder genau zum Beginn.
   * Tagesanteile werden kalendarisch in der Zone abgezogen.
   */
  private static Integer reminderMinutes(List<String> triggers, Instant start, ZoneId zone) {
    Integer minutes = null;
    for (String trigger : triggers) {
      try {
        boolean before = trigger.startsWith("-");
        CalendarDuration offset = calendarDuration(before || trigger.startsWith("+")
            ? trigger.substring(1)
            : trigger);
        // Triggers after the start are skipped, but "PT0S" or "+PT0M" count as a zero-minute
        // reminder.
        if (!before && (offset.days() != 0L
            || offset.elapsed() != null && !offset.elapsed().isZero())) {
          continue;
        }
        // Days are subtracted calendar-wise, so "-P1D" across a DST switch yields 1380 or 1500
        // minutes instead of 1440.
        Instant triggerTime = start.atZone(zone).minusDays(offset.days()).toInstant();
        if (offset.elapsed() != null) {
          triggerTime = triggerTime.minus(offset.elapsed());
        }
        long actual = Duration.between(triggerTime, start).getSeconds();
        if (actual < 0 || actual > 365L * 24L * 60L * 60L) {
          continue;
        }
        // Rounds up: "-PT15M" gives 900 seconds and (900 + 59) / 60 = 15, while "-PT30S" gives 1
        // minute. Because of the one-year cap the result is at most 525,600 minutes, so it fits in
        // an int; the largest lead time wins.
        int rounded = (int) ((actual + 59L) / 60L);
        if (minutes == null || rounded > minutes) {
          minutes = rounded;
        }
      } catch (IllegalArgumentException | DateTimeException | ArithmeticException ignored) {
        // Nicht lesbare Auslöser werden übergangen.
      }
    }
    return minutes;
  }

  static String unfold(String raw) {
    // Removes CRLF plus one space or tab, so "DESCRIPTION:ab\r\n cd" becomes "DESCRIPTION:abcd";
    // only that single whitespace character is dropped.
    return normalizeLineEndings(raw).replace("\r\n ", "").replace("\r\n\t", "");
  }

  /**
   * Finds ";NAME=" outside quotes, matching the name case-insensitively. The value runs to the
   * next unquoted ';' and is trimmed and unquoted, then ^^, ^' and ^n decode to caret, quote and
   * newline; other caret pairs stay. In ATTACH;FILENAME="a;b.txt";FMTTYPE=x, FILENAME gives
   * a;b.txt. An absent parameter yields an empty string.
   */
  static String parameter(String left, String name) {
    int parameterStart = parameterStart(left, name);
    if (parameterStart < 0) {
      return "";
    }
    int parameterEnd = delimiter(left, ';', parameterStart + 1);
    String value = left.substring(parameterStart + name.length() + 2,
        parameterEnd < 0 ? left.length() : parameterEnd).trim();
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    if (value.indexOf('^') < 0) {
      return value;
    }
    StringBuilder decoded = new StringBuilder(value.length());
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      if (current == '^' && index + 1 < value.length()) {
        char escaped = value.charAt(index + 1);
        if (escaped == '^' || escaped == '\'' || escaped == 'n') {
          decoded.append(escaped == '^' ? '^' : escaped == '\'' ? '"' : '\n');
          index++;
          continue;
        }
      }
      decoded.append(current);
    }
    return decoded.toString();
  }

  /** Kodiert Parameterwerte mit ^-Escapes und setzt sie bei ':', ';' oder ',' in Anführungszeichen. */
  static String encodedParameterValue(String value) {
    // Carets are doubled first so that the carets added afterwards are not doubled again; line
    // endings are unified before becoming ^n. For example, say "hi" becomes say ^'hi^', and a:b
    // becomes "a:b".
    String encoded = value.replace("^", "^^").replace("\"", "^'")
        .replace("\r\n", "\n").replace("\r", "\n").replace("\n", "^n");
    return encoded.indexOf(':') < 0 && encoded.indexOf(';') < 0 && encoded.indexOf(',') < 0
        ? encoded
        : "\"" + encoded + "\"";
  }

  /** Ersetzt einen vorhandenen Parameter an seiner Stelle oder hängt ihn an. */
  static String withParameter(String left, String name, String encodedValue) {
    // encodedValue is inserted as is, so the caller must encode it beforehand. Only the first
    // occurrence is replaced, and the text after its value is kept, so ";FMTTYPE=x;FILENAME=a"
    // with FILENAME=b becomes ";FMTTYPE=x;FILENAME=b".
    int parameterStart = parameterStart(left, name);
    if (parameterStart < 0) {
      return left + ";" + name + "=" + encodedValue;
    }
    int parameterEnd = delimiter(left, ';', parameterStart + 1);
    return left.substring(0, parameterStart) + ";" + name + "=" + encodedValue
        + (parameterEnd < 0 ? "" : left.substring(parameterEnd));
  }

  private static int parameterStart(String left, String name) {
    // Only unquoted ';' positions are tried, so the property name before the first ';' is never
    // taken as a parameter; the result is the index of that ';'.
    for (int index = delimiter(left, ';', 0); index >= 0; index = delimiter(left, ';', index + 1)) {
      if (left.regionMatches(true, index + 1, name + "=", 0, name.length() + 1)) {
        return index;
      }
    }
    return -1;
  }

  /** Doppelpunkte in Anführungszeichen gehören zum Parameterwert. */
  static int valueSeparator(String line) {
    // In ATTENDEE;CN="A:B":mailto:x, the colon inside quotes is skipped, so the separator is the
    // colon right after the closing quote.
    return delimiter(line, ':', 0);
  }

  /**
   * from must lie outside quotes, because the quote state always starts unquoted; an unmatched
   * quote hides every later delimiter and the method returns -1.
   */
  static int delimiter(String line, char wanted, int from) {
    boolean quoted = false;
    for (int index = from; index < line.length(); index++) {
      char current = line.charAt(index);
      if (current == '"') {
        quoted = !quoted;
      } else if (!quoted && current == wanted) {
        return index;
      }
    }
    return -1;
  }

  static String mailValue(String value) {
    // The address comes only from the value; a "mailto:" prefix is removed case-insensitively, and
    // parameters such as CN are ignored.
    String mail = unescape(value).trim();
    if (mail.regionMatches(true, 0, "mailto:", 0, 7)) {
      mail = mail.substring(7);
    }
    return mail.trim();
  }

  static String unescape(String value) {
    // Handles the escapes for newline, comma, semicolon and backslash; any other backslash
    // sequence is left as written.
    return value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",")
        .replace("\\;", ";").replace("\\\\", "\\");
  }

  /** Vereinheitlicht alle Zeilenenden zu CRLF. */
  static String normalizeLineEndings(String value) {
    // CRLF becomes LF first so it is not doubled, a lone CR becomes LF, and then every LF becomes
    // CRLF; "a\r\nb\rc\nd" becomes "a\r\nb\r\nc\r\nd".
    return value.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
  }
}
