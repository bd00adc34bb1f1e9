/*
 * Scans an IMAP mailbox in bounded pages for calendar REPLY and CANCEL messages and reports each
 * one with its single sender. scan opens the folder read-only and delegates to scanOpenFolder.
 * scanOpenFolder decodes the cursor and takes up to PAGE messages above the highest seen UID plus
 * up to PAGE older ones walking backwards. extract then walks each message's MIME tree for
 * calendar parts. The returned cursor string is the only state carried between calls, and it is
 * discarded when UIDVALIDITY changes.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.ParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.util.DecodingException;

public final class CalendarMailScanner {
	/**
	 * Caps the messages taken per direction in one call.
	 */
	private static final int PAGE = 100;
	private static final int MAX_BYTES = 2_000_000;
	/**
	 * Largest unsigned 32-bit value, the upper bound of IMAP UIDs.
	 */
	private static final long MAX_UID = 4_294_967_295L;

	public record Signal(String sender, String calendar) {}
	public record Page(String cursor, List<Signal> signals) {}

	public Page scan(ConnectionSettings settings, String mailbox, String cursor) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.imaps.ssl.enable", "true");
		// Peek fetches bodies without setting the \Seen flag.
		props.setProperty("mail.imaps.peek", "true");
		props.setProperty("mail.imaps.connectiontimeout", "20000");
		props.setProperty("mail.imaps.timeout", "30000");
		Store store = ImapTransport.create(Session.getInstance(props), settings);
		IMAPFolder folder = null;
		try {
			ImapTransport.connect(store, settings);
			folder = (IMAPFolder) store.getFolder(mailbox);
			folder.open(Folder.READ_ONLY);
			return scanOpenFolder(folder, cursor);
		} finally {
			// close(false) leaves deleted messages unexpunged.
			if (folder != null && folder.isOpen()) folder.close(false);
			if (store.isConnected()) store.close();
		}
	}

	static Page scanOpenFolder(IMAPFolder folder, String cursor) throws Exception {
		// high 0 marks a fresh start; history stays at Long.MAX_VALUE until a page has been read.
		long validity = folder.getUIDValidity(), high = 0, history = Long.MAX_VALUE;
		if (validity <= 0) throw new MessagingException("IMAP liefert keine gültige Ordnergeneration.");
		// Cursor format: "<uidValidity>:<highestSeenUid>:<oldestUnscannedUid>"
		try {
			// Limit -1 keeps empty trailing fields, so "5:10:" yields an empty third part that
			// fails parsing and falls back to a fresh start.
			String[] parts = cursor.split(":", -1);
			if (parts.length == 3 && Long.parseLong(parts[0]) == validity) {
				long savedHigh = Long.parseLong(parts[1]), savedHistory = Long.parseLong(parts[2]);
				// For example, "7:500:120" under validity 7 resumes forward at UID 501 and
				// backward from UID 120; inconsistent values are ignored.
				if (savedHigh > 0 && savedHigh <= MAX_UID && savedHistory >= 0 && savedHistory < savedHigh) {
					high = savedHigh;
					history = savedHistory;
				}
			}
		} catch (NumberFormatException ignored) {}
		int count = folder.getMessageCount();
		if (count == 0) return new Page(validity + ":" + high + ":" + history, List.of());
		List<Map.Entry<Long, Message>> selected = new ArrayList<>();
		if (high == 0) {
			// With 250 messages this takes sequence numbers 151 to 250, and history becomes one
			// below the lowest UID kept.
			List<Map.Entry<Long, Message>> recent = uidPage(folder, folder.getMessages(Math.max(1, count - PAGE + 1), count), 1, MAX_UID, false);
			if (!recent.isEmpty()) {
				selected.addAll(recent);
				history = recent.get(0).getKey() - 1;
			}
		} else {
			// Skipped at the ceiling so that high + 1 cannot pass MAX_UID.
			if (high < MAX_UID)
				selected.addAll(uidPage(folder, folder.getMessagesByUID(high + 1, UIDFolder.LASTUID), high + 1, MAX_UID, false));
			if (history > 0) {
				List<Map.Entry<Long, Message>> page = uidPage(folder, folder.getMessagesByUID(1, history), 1, history, true);
				selected.addAll(page);
				// The page is descending, so its last entry is the oldest; history 0 ends the
				// backward walk.
				history = page.isEmpty() ? 0 : page.get(page.size() - 1).getKey() - 1;
			}
		}
		FetchProfile profile = new FetchProfile();
		profile.add("From");
		profile.add(FetchProfile.Item.CONTENT_INFO);
		// One bulk fetch of From headers and content info for all selected messages.
		if (!selected.isEmpty()) folder.fetch(selected.stream().map(Map.Entry::getValue).toArray(Message[]::new), profile);
		List<Signal> signals = new ArrayList<>();
		for (Map.Entry<Long, Message> entry : selected) {
			try {
				String sender = unambiguousSender(entry.getValue());
				if (!sender.isBlank()) extract(entry.getValue(), sender, signals, 0);
			} catch (MessageRemovedException ignored) {}
			// high advances even for skipped or removed messages, so they are not scanned again.
			high = Math.max(high, entry.getKey());
		}
		return new Page(validity + ":" + high + ":" + history, List.copyOf(signals));
	}

	/**
	 * Keeps messages whose UID lies in first..last, at most PAGE of them: newestFirst drops the
	 * lowest UIDs and returns the rest descending, otherwise the highest UIDs are dropped and the
	 * rest return ascending.
	 */
	private static List<Map.Entry<Long, Message>> uidPage(IMAPFolder folder, Message[] messages,
			long first, long last, boolean newestFirst) throws MessagingException {
		var byUid = new TreeMap<Long, Message>();
		for (Message message : messages) {
			if (message == null || message.isExpunged()) continue;
			final long uid;
			try { uid = folder.getUID(message); }
			catch (MessageRemovedException ignored) { continue; }
			// Any UID outside 1..MAX_UID aborts the whole scan.
			if (uid <= 0 || uid > MAX_UID) {
				throw new MessagingException("IMAP liefert keine gültige Nachrichten-UID.");
			}
			if (uid >= first && uid <= last) {
				byUid.put(uid, message);
				if (byUid.size() > PAGE) {
					if (newestFirst) byUid.pollFirstEntry();
					else byUid.pollLastEntry();
				}
			}
		}
		return List.copyOf((newestFirst ? byUid.descendingMap() : byUid).entrySet());
	}

	/**
	 * Returns an empty string when From is missing, repeated, malformed, names several addresses,
	 * or is a group; the header is parsed strictly.
	 */
	private static String unambiguousSender(Message message) throws MessagingException {
		String[] headers = message.getHeader("From");
		if (headers == null || headers.length != 1) return "";
		try {
			InternetAddress[] from = InternetAddress.parseHeader(headers[0], true);
			return from.length == 1 && !from[0].isGroup() ? from[0].getAddress() : "";
		} catch (AddressException malformed) {
			return "";
		}
	}
	static void extract(Part part, String sender, List<Signal> signals, int depth)
			throws Exception {
		// Depth 12 and the 100-part limit below bound recursion on deeply nested or very wide
		// multiparts.
		if (depth > 12) return;
		try {
			if (part.isMimeType("multipart/*")) {
				if (part.getContent() instanceof Multipart multipart)
					for (int i = 0, n = Math.min(multipart.getCount(), 100); i < n; i++)
						extract(multipart.getBodyPart(i), sender, signals, depth + 1);
				return;
			}
			if (!part.isMimeType("text/calendar")) {
				String fileName = part.getFileName();
				if (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(".ics")) return;
			}
			// The declared-size precheck covers every part except a top-level IMAPMessage; the
			// read loop below caps all of them.
			if (!(part instanceof IMAPMessage) && part.getSize() > MAX_BYTES) return;
			byte[] bytes;
			try (var input = part.getInputStream(); var output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[8192];
				int read;
				// Reads at most MAX_BYTES + 1 bytes, so an oversized part shows up as a length
				// above MAX_BYTES without being read in full.
				while (output.size() <= MAX_BYTES && (read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - output.size()))) != -1)
					output.write(buffer, 0, read);
				bytes = output.toByteArray();
			}
			if (bytes.length > MAX_BYTES) return;
			// Decoded as UTF-8 whatever charset the part declares.
			String raw = new String(bytes, StandardCharsets.UTF_8);
			for (CalendarInvitation invitation: ICalendarInvitationParser.parseAll(raw))
				if (invitation.getMethod().equals("REPLY") || invitation.getMethod().equals("CANCEL"))
					signals.add(new Signal(sender, invitation.getRawCalendar()));
		} catch (ParseException | DecodingException ignored) {}
	}

	public CalendarInvitation parse(String calendar) throws Exception {
		return ICalendarInvitationParser.parse(calendar);
	}

	/**
	 * Returns the trimmed value after the separator on the line found by eventPropertyLine.
	 */
	public static String property(String raw, String name) {
		String line = eventPropertyLine(raw, name);
		return line.substring(ICalendarInvitationParser.valueSeparator(line) + 1).trim();
	}

	/**
	 * Matches the property name case-insensitively and ignores parameters after ';'. Only a
	 * VEVENT's own lines count, because nested components such as VALARM raise eventDepth above 1.
	 * After END:VEVENT the search continues in the next VEVENT, and an empty string means no
	 * match.
	 */
	static String eventPropertyLine(String raw, String name) {
		int eventDepth = 0;
		for (String line: ICalendarInvitationParser.unfold(raw).replace("\r", "").split("\n")) {
			if (eventDepth == 0) {
				if (line.equalsIgnoreCase("BEGIN:VEVENT")) eventDepth = 1;
				continue;
			}
			if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) eventDepth++;
			else if (line.regionMatches(true, 0, "END:", 0, 4)) eventDepth--;
			else if (eventDepth == 1) {
				int separator = ICalendarInvitationParser.valueSeparator(line);
				if (separator > 0 && line.substring(0, separator).split(";", 2)[0]
						.equalsIgnoreCase(name)) {
					return line;
				}
			}
		}
		return "";
	}
}
