/*
 * Carries out actions on IMAP messages: move, copy, delete to the trash or permanently, set or
 * toggle the read flag, batch runs of these, and undo of a recorded transfer. Each public method
 * validates its arguments, opens its own store with connect, delegates to a package-private
 * overload that takes an IMAPStore, and closes the store in a finally block. Every overload opens
 * the source folder, checks the folder's UIDVALIDITY against the caller's expected generation,
 * looks the message up by UID and then acts. With UIDPLUS, moves and copies go out as raw UID MOVE
 * or UID COPY commands, so the COPYUID response code yields a TransferTarget receipt that
 * undoTransfer later consumes. Folders are always closed without expunging.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;
import jakarta.mail.UIDFolder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxEncoder;

public final class ImapMessageActionService {
	/**
	 * DELETE moves the message to the trash, unless the source folder already is the trash; then
	 * the message is expunged permanently.
	 */
	public enum BatchAction { MOVE, COPY, DELETE, MARK_READ, MARK_UNREAD }

	/**
	 * failed holds the input UIDs that are in neither succeeded nor uncertain; uncertain means the
	 * server may already have applied the action; transferTargets only has entries for UIDs whose
	 * COPYUID receipt was read.
	 */
	public record BatchResult(
			Set<String> succeeded,
			Set<String> failed,
			Set<String> uncertain,
			Exception lastFailure,
			Map<String, MessageActionResult.TransferTarget> transferTargets) { }

	/**
	 * Matches a response text starting with "[COPYUID validity sourceUid targetUid]", followed by
	 * a space or the end of the text. Groups 1 to 3 are the target UIDVALIDITY, the source UID and
	 * the target UID. The 10-digit limit keeps Long.parseLong from overflowing, and a UID set such
	 * as 1:3 never matches.
	 */
	private static final String COPYUID_STATUS =
			"^\\[COPYUID ([0-9]{1,10}) ([0-9]{1,10}) ([0-9]{1,10})\\](?: |$)";
	private static final Pattern SINGLE_COPY_UID = Pattern.compile(
			COPYUID_STATUS, Pattern.CASE_INSENSITIVE);
	/**
	 * IMAP UIDs and UIDVALIDITY values are unsigned 32-bit numbers; a ten-digit match can exceed
	 * this, so values are range-checked against it.
	 */
	private static final long MAX_UID = 0xFFFF_FFFFL;
	/**
	 * Used as both connect timeout and read timeout in milliseconds.
	 */
	private static final int IO_TIMEOUT_MS = 20_000;

	/**
	 * Signals that the copy step of a copy-then-delete move succeeded but flagging or expunging
	 * failed; batch counts such messages as uncertain rather than failed.
	 */
	private static final class IncompleteMoveException extends Exception {
		IncompleteMoveException(Exception cause) {
			super("Die Nachricht wurde kopiert, " +
					"das Entfernen aus dem Quellordner ist unbestätigt.", cause);
		}
	}

	public BatchResult batch(ConnectionSettings settings, String mailboxId,
			Set<String> messageUids, String targetMailboxId, BatchAction action,
			long expectedUidValidity, BooleanSupplier cancelled)
			throws Exception {
		requireKnownGeneration(expectedUidValidity);
		IMAPStore store = connect(settings);
		try {
			return batch(store, settings, mailboxId, messageUids,
					targetMailboxId, action, expectedUidValidity, cancelled);
		} finally {
			closeQuietly(store);
		}
	}

	/**
	 * Resolves the target folder and capabilities once, then processes the UIDs in input order and
	 * collects a per-UID outcome instead of stopping at the first error.
	 */
	static BatchResult batch(IMAPStore store, ConnectionSettings settings,
			String mailboxId, Set<String> messageUids,
			String targetMailboxId, BatchAction action,
			long expectedUidValidity, BooleanSupplier cancelled)
			throws Exception {
		IMAPFolder source = (IMAPFolder) store.getFolder(required(
				mailboxId, "IMAP-Quellordner"));
		if (!source.exists()) {
			throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
		}
		Folder target = switch (action) {
			case MOVE, COPY ->
					transferTarget(store, source, targetMailboxId);
			case DELETE -> trashFolder(store, settings);
			case MARK_READ, MARK_UNREAD -> null;
		};
		// For DELETE the target is never null here, because trashFolder throws when no trash
		// exists.
		boolean permanentlyDelete = action == BatchAction.DELETE
				&& ImapMailboxRoles.samePath(
				source.getFullName(), target.getFullName());
		boolean moving = action == BatchAction.MOVE ||
				action == BatchAction.DELETE && !permanentlyDelete;
		boolean supportsMove = moving && store.hasCapability("MOVE");
		boolean uidPlus = store.hasCapability("UIDPLUS");
		// Permanent deletion expunges a single message, which this code only allows when the
		// server reports UIDPLUS.
		if (permanentlyDelete && !uidPlus) {
			throw cannotDeletePermanently();
		}
		LinkedHashSet<String> succeeded = new LinkedHashSet<>();
		LinkedHashSet<String> uncertain = new LinkedHashSet<>();
		LinkedHashMap<String, MessageActionResult.TransferTarget> transfers =
				new LinkedHashMap<>();
		Exception lastFailure = null;
		// COPY leaves the source untouched, so read-only access is enough.
		source.open(action == BatchAction.COPY ? Folder.READ_ONLY
				: Folder.READ_WRITE);
		try {
			// Checked once up front so a changed folder fails the whole batch before any message
			// is touched; activeMessage repeats the check for each message.
			requireCurrentGeneration(source, expectedUidValidity);
			for (String id : messageUids) {
				// Throwing here leaves the loop and closes the folder, and the partial results
				// gathered so far are not returned.
				if (cancelled.getAsBoolean()) {
					throw new CancellationException();
				}
				// Stays false when the UID is malformed, the message is missing or flagged
				// deleted, or the generation changed; such errors count as plain failures.
				boolean actionStarted = false;
				try {
					Message message = activeMessage(source,
							positiveUid(id), expectedUidValidity);
					actionStarted = true;
					MessageActionResult.TransferTarget receipt = null;
					switch (action) {
						case MOVE, DELETE -> {
							if (permanentlyDelete) {
								deletePermanently(source, message);
							} else {
								receipt = moveSingleMessage(source, message,
										target, supportsMove, uidPlus);
							}
						}
						case COPY -> receipt = copySingleMessage(source, message,
								target, uidPlus);
						case MARK_READ, MARK_UNREAD -> {
							boolean read =
									action == BatchAction.MARK_READ;
							setSeenIfNeeded(message, read);
						}
					}
					succeeded.add(id);
					if (receipt != null) {
						transfers.put(id, receipt);
					}
				} catch (Exception error) {
					lastFailure = error;
					// The wrapped cause shows whether a failed deletion after a copy was caused by
					// a lost connection.
					Throwable original = error instanceof IncompleteMoveException ?
							error.getCause() : error;
					boolean disconnected = original
							instanceof FolderClosedException ||
							original instanceof StoreClosedException;
					// Mark actions have no target and so are never uncertain. A transfer or delete
					// that had started is uncertain if the connection dropped, if a single MOVE
					// command was used, or if the copy landed but removal failed.
					if (actionStarted && target != null && (disconnected ||
							supportsMove || error instanceof IncompleteMoveException)) {
						uncertain.add(id);
					}
					// After a disconnect every later command would fail, so the remaining UIDs are
					// left unprocessed and end up in failed.
					if (disconnected) {
						break;
					}
				}
			}
		} finally {
			closeQuietly(source);
		}
		// Example: input {1, 2, 3} with succeeded {1} and uncertain {2} gives failed {3};
		// Set.copyOf drops the insertion order.
		LinkedHashSet<String> failed = new LinkedHashSet<>(messageUids);
		failed.removeAll(succeeded);
		failed.removeAll(uncertain);
		return new BatchResult(Set.copyOf(succeeded), Set.copyOf(failed),
				Set.copyOf(uncertain), lastFailure, Map.copyOf(transfers));
	}

	/**
	 * Rejects an unknown generation or malformed UID before opening a connection.
	 */
	public MessageActionResult execute(ConnectionSettings settings,
			String mailboxId, String messageUid, MessageAction action,
			long expectedUidValidity) throws Exception {
		requireKnownGeneration(expectedUidValidity);
		long uid = positiveUid(messageUid);
		IMAPStore store = connect(settings);
		try {
			return execute(store, settings, mailboxId, uid,
					action, expectedUidValidity);
		} finally {
			closeQuietly(store);
		}
	}

	/**
	 * Any action other than TOGGLE_READ is handled as a deletion. A toggle returns false with the
	 * new read state; a deletion returns true with the prior read state and the receipt, if one
	 * was read.
	 */
	static MessageActionResult execute(IMAPStore store,
			ConnectionSettings settings, String mailboxId, long uid,
			MessageAction action, long expectedUidValidity) throws Exception {
		if (action == null) {
			throw new IllegalArgumentException("Mailaktion fehlt.");
		}
		IMAPFolder source = (IMAPFolder) store.getFolder(
				required(mailboxId, "IMAP-Ordner"));
		if (!source.exists()) {
			throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
		}
		source.open(Folder.READ_WRITE);
		try {
			Message message = activeMessage(source, uid, expectedUidValidity);
			// Read before any change so the result can report the state the message had.
			boolean previouslyRead = message.isSet(Flags.Flag.SEEN);
			if (action == MessageAction.TOGGLE_READ) {
				message.setFlag(Flags.Flag.SEEN, !previouslyRead);
				return new MessageActionResult(false, !previouslyRead);
			}
			Folder trash = trashFolder(store, settings);
			MessageActionResult.TransferTarget receipt = null;
			if (ImapMailboxRoles.samePath(
					source.getFullName(), trash.getFullName())) {
				if (!store.hasCapability("UIDPLUS")) {
					throw cannotDeletePermanently();
				}
				deletePermanently(source, message);
			} else {
				receipt = moveSingleMessage(store, source, message, trash);
			}
			return new MessageActionResult(true, previouslyRead, receipt);
		} finally {
			closeQuietly(source);
		}
	}

	/**
	 * Strict variant: a missing message, signalled by a null result from readFlag, becomes an
	 * exception.
	 */
	public MessageActionResult setRead(ConnectionSettings settings,
			String mailboxId, String messageUid, boolean read,
			long expectedUidValidity) throws Exception {
		requireKnownGeneration(expectedUidValidity);
		MessageActionResult result = readFlag(settings, mailboxId, messageUid,
				read, expectedUidValidity, true);
		if (result == null) {
			throw new Exception(
					"Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden.");
		}
		return result;
	}

	/**
	 * Lenient variant: returns false instead of throwing when the folder's UIDVALIDITY differs or
	 * the message is gone.
	 */
	public boolean markReadIfCurrent(ConnectionSettings settings,
			String mailboxId, String messageUid, long expectedUidValidity)
			throws Exception {
		if (expectedUidValidity < 1) {
			throw new IllegalArgumentException("UIDVALIDITY fehlt.");
		}
		return readFlag(settings, mailboxId, messageUid, true,
				expectedUidValidity, false) != null;
	}

	/**
	 * With exactGeneration true, a changed UIDVALIDITY throws IllegalStateException. With false,
	 * the mismatch reaches currentMessage and yields a null result.
	 */
	private MessageActionResult readFlag(ConnectionSettings settings,
			String mailboxId, String messageUid, boolean read,
			long expectedUidValidity, boolean exactGeneration)
			throws Exception {
		long uid = positiveUid(messageUid);
		Store store = null;
		Folder folder = null;
		try {
			Session session = Session.getInstance(mailProperties());
			store = ImapTransport.create(session, settings);
			ImapTransport.connect(store, settings);
			folder = store.getFolder(required(mailboxId, "IMAP-Ordner"));
			if (!folder.exists()) {
				throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
			}
			folder.open(Folder.READ_WRITE);
			// Checked after opening; the finally block still closes the opened folder when this
			// throws.
			if (!(folder instanceof UIDFolder uidFolder)) {
				throw new Exception(
						"Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
			}
			if (exactGeneration) {
				requireCurrentGeneration(uidFolder, expectedUidValidity);
			}
			return setRead(uidFolder, uid, read, expectedUidValidity);
		} finally {
			closeQuietly(folder);
			closeQuietly(store);
		}
	}

	/**
	 * With a positive expected generation, a missing message or changed generation returns null;
	 * with zero or less, a missing message throws.
	 */
	static MessageActionResult setRead(UIDFolder folder, long uid, boolean read,
			long expectedUidValidity)
			throws Exception {
		Message message = currentMessage(folder, uid, expectedUidValidity);
		if (message == null) {
			if (expectedUidValidity > 0) {
				return null;
			}
			throw new Exception(
					"Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden.");
		}
		setSeenIfNeeded(message, read);
		return new MessageActionResult(false, read);
	}

	/**
	 * Skips the STORE command when the flag already has the wanted value.
	 */
	private static void setSeenIfNeeded(Message message, boolean read)
			throws MessagingException {
		if (message.isSet(Flags.Flag.SEEN) != read) {
			message.setFlag(Flags.Flag.SEEN, read);
		}
	}

	public boolean moveToTrashIfCurrent(ConnectionSettings settings,
			String mailboxId, String messageUid,
			long expectedUidValidity) throws Exception {
		long uid = positiveUid(messageUid);
		// try-with-resources closes the store even when the move throws.
		try (Store store = ImapTransport.create(
				Session.getInstance(mailProperties()), settings)) {
			ImapTransport.connect(store, settings);
			return moveToTrashIfCurrent((IMAPStore) store, settings,
					mailboxId, uid, expectedUidValidity);
		}
	}

	/**
	 * Returns false rather than throwing when the folder is missing, the generation changed, or
	 * the message is gone or already flagged deleted. A source equal to the trash is an error,
	 * since this path never deletes permanently.
	 */
	static boolean moveToTrashIfCurrent(IMAPStore store,
			ConnectionSettings settings, String mailboxId, long uid,
			long expectedUidValidity)
			throws Exception {
		if (expectedUidValidity < 1) {
			throw new IllegalArgumentException("UIDVALIDITY fehlt.");
		}
		IMAPFolder source = (IMAPFolder) store.getFolder(
				required(mailboxId, "IMAP-Ordner"));
		if (!source.exists()) {
			return false;
		}
		source.open(Folder.READ_WRITE);
		try {
			Message message = currentMessage(source, uid, expectedUidValidity);
			if (message == null || message.isSet(Flags.Flag.DELETED)) {
				return false;
			}
			Folder trash = trashFolder(store, settings);
			if (ImapMailboxRoles.samePath(
					source.getFullName(), trash.getFullName())) {
				throw new IllegalArgumentException(
						"Posteingang und Papierkorb dürfen nicht identisch sein.");
			}
			moveSingleMessage(store, source, message, trash);
			return true;
		} finally {
			closeQuietly(source);
		}
	}

	/**
	 * Reads the MOVE and UIDPLUS capabilities from the store and delegates.
	 */
	static MessageActionResult.TransferTarget moveSingleMessage(
			IMAPStore store, IMAPFolder source, Message message, Folder target)
			throws Exception {
		boolean supportsMove = store.hasCapability("MOVE");
		return moveSingleMessage(source, message, target, supportsMove,
				store.hasCapability("UIDPLUS"));
	}

	/**
	 * MOVE with UIDPLUS sends a raw UID MOVE and returns its receipt; MOVE alone uses moveMessages
	 * with no receipt. Otherwise the message is copied and then flagged deleted, and only with
	 * UIDPLUS is that single message expunged. Without UIDPLUS it stays flagged deleted in the
	 * source.
	 */
	private static MessageActionResult.TransferTarget moveSingleMessage(
			IMAPFolder source, Message message, Folder target,
			boolean supportsMove, boolean uidPlus) throws Exception {
		Message[] messages = { message };
		if (supportsMove) {
			if (uidPlus) {
				return transferUid(source, message, target, "UID MOVE");
			}
			source.moveMessages(messages, target);
			return null;
		}
		MessageActionResult.TransferTarget receipt =
				copySingleMessage(source, message, target, uidPlus);
		try {
			message.setFlag(Flags.Flag.DELETED, true);
			if (uidPlus) {
				source.expunge(messages);
			}
			return receipt;
		} catch (Exception error) {
			// The copy already exists in the target, so the error is wrapped to mark the move as
			// incomplete rather than failed.
			throw new IncompleteMoveException(error);
		}
	}

	/**
	 * With UIDPLUS a raw UID COPY returns a receipt; otherwise copyMessages is used and no target
	 * UID is known.
	 */
	private static MessageActionResult.TransferTarget copySingleMessage(
			IMAPFolder source, Message message, Folder target,
			boolean uidPlus) throws Exception {
		Message[] messages = { message };
		if (uidPlus) {
			return transferUid(source, message, target, "UID COPY");
		}
		source.copyMessages(messages, target);
		return null;
	}

	/**
	 * Sends the command through doCommand so the raw responses can be scanned for COPYUID before
	 * the library handles them.
	 */
	private static MessageActionResult.TransferTarget transferUid(
			IMAPFolder source, Message message, Folder target, String command)
			throws Exception {
		long sourceUid = source.getUID(message);
		if (sourceUid <= 0 || sourceUid > MAX_UID) {
			throw new IllegalStateException("Die Quell-UID fehlt.");
		}
		String mailboxId = target.getFullName();
		return (MessageActionResult.TransferTarget) source.doCommand(protocol -> {
			Argument arguments = new Argument().writeNumber(sourceUid);
			// Mailbox names go as UTF-8 when the session enabled UTF-8, otherwise in IMAP modified
			// UTF-7.
			if (protocol.supportsUtf8()) {
				arguments.writeString(mailboxId, StandardCharsets.UTF_8);
			} else {
				arguments.writeString(BASE64MailboxEncoder.encode(mailboxId));
			}
			Response[] responses = protocol.command(command, arguments);
			MessageActionResult.TransferTarget receipt = null;
			boolean conflictingReceipt = false;
			// Read the target UID from the COPYUID response code; ambiguous receipts yield none.
			for (Response response : responses) {
				if (!response.isOK()) {
					continue;
				}
				Matcher match = SINGLE_COPY_UID.matcher(response.getRest());
				// Only a receipt for this source UID counts. Example: "[COPYUID 38505 304 3956]"
				// with sourceUid 304 gives a receipt for the target mailbox with generation 38505
				// and UID 3956.
				if (match.find() && Long.parseLong(match.group(2)) == sourceUid) {
					long generation = Long.parseLong(match.group(1));
					long targetUid = Long.parseLong(match.group(3));
					if (generation > 0 && generation <= MAX_UID &&
							targetUid > 0 && targetUid <= MAX_UID) {
						MessageActionResult.TransferTarget current =
								new MessageActionResult.TransferTarget(
								mailboxId, generation, targetUid);
						// Once two differing receipts have been seen, the flag stays set and the
						// method returns null.
						conflictingReceipt |= receipt != null &&
								!receipt.equals(current);
						receipt = current;
					}
				}
			}
			// Passes untagged responses, such as EXPUNGE after a MOVE, on to the folder so its
			// message list stays in step.
			protocol.notifyResponseHandlers(responses);
			// The last response is the tagged completion; handleResult throws on NO or BAD, so a
			// receipt is returned only after the command succeeded.
			protocol.handleResult(responses[responses.length - 1]);
			return conflictingReceipt ? (MessageActionResult.TransferTarget) null : receipt;
		});
	}

	/**
	 * Fails with an exception instead of returning null, so callers can rely on a trash folder.
	 */
	private static Folder trashFolder(IMAPStore store,
			ConnectionSettings settings) throws Exception {
		Folder trash = ImapMailboxRoles.find(
				store, settings, MailboxRole.TRASH);
		if (trash == null) {
			throw new Exception("Es wurde kein Papierkorb gefunden.");
		}
		return trash;
	}

	/**
	 * The flag must be set first; the expunge then removes only this message, not other deleted
	 * messages in the folder.
	 */
	private static void deletePermanently(
			IMAPFolder source, Message message) throws Exception {
		message.setFlag(Flags.Flag.DELETED, true);
		source.expunge(new Message[] { message });
	}

	private static Exception cannotDeletePermanently() {
		return new Exception("Der IMAP-Server kann einzelne " +
				"Nachrichten im Papierkorb nicht sicher endgültig löschen.");
	}

	/**
	 * A positive expected generation that differs from the folder's yields null instead of an
	 * exception; zero or less skips the check.
	 */
	private static Message currentMessage(UIDFolder folder, long uid,
			long expectedUidValidity) throws Exception {
		if (expectedUidValidity > 0
				&& folder.getUIDValidity() != expectedUidValidity) {
			return null;
		}
		return folder.getMessageByUID(uid);
	}

	public MessageActionResult transfer(ConnectionSettings settings,
			String mailboxId, String messageUid, String targetMailboxId,
			boolean move, long expectedUidValidity) throws Exception {
		requireKnownGeneration(expectedUidValidity);
		long uid = positiveUid(messageUid);
		IMAPStore store = connect(settings);
		try {
			return transfer(store, mailboxId, uid, targetMailboxId,
					move, expectedUidValidity);
		} finally {
			closeQuietly(store);
		}
	}

	/**
	 * A copy only needs read-only access; the read state is captured before the message leaves the
	 * source.
	 */
	static MessageActionResult transfer(IMAPStore store, String mailboxId,
			long uid, String targetMailboxId, boolean move,
			long expectedUidValidity) throws Exception {
		IMAPFolder source = (IMAPFolder) store.getFolder(
				required(mailboxId, "IMAP-Quellordner"));
		if (!source.exists()) {
			throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
		}
		Folder target = transferTarget(store, source, targetMailboxId);
		source.open(move ? Folder.READ_WRITE : Folder.READ_ONLY);
		try {
			Message message = activeMessage(source, uid, expectedUidValidity);
			boolean read = message.isSet(Flags.Flag.SEEN);
			MessageActionResult.TransferTarget receipt = move ?
					moveSingleMessage(store, source, message, target) :
					copySingleMessage(source, message, target,
							store.hasCapability("UIDPLUS"));
			return new MessageActionResult(move, read, receipt);
		} finally {
			closeQuietly(source);
		}
	}

	public void undoTransfer(ConnectionSettings settings,
			MessageActionResult.TransferTarget receipt,
			String originalMailboxId, long originalUidValidity,
			boolean removeCopy) throws Exception {
		IMAPStore store = connect(settings);
		try {
			undoTransfer(store, receipt, originalMailboxId,
					originalUidValidity, removeCopy);
		} finally {
			closeQuietly(store);
		}
	}

	/**
	 * With removeCopy, the transferred message is permanently deleted from the destination, which
	 * undoes a copy. Otherwise it is moved back into the original folder, which undoes a move,
	 * after checking that folder's generation; the receipt of the move back is discarded.
	 */
	static void undoTransfer(IMAPStore store,
			MessageActionResult.TransferTarget receipt,
			String originalMailboxId, long originalUidValidity,
			boolean removeCopy) throws Exception {
		requireKnownGeneration(receipt.uidValidity());
		if (receipt.uid() <= 0) {
			throw new IllegalArgumentException("Die Ziel-UID fehlt.");
		}
		IMAPFolder destination = (IMAPFolder) store.getFolder(
				required(receipt.mailboxId(), "IMAP-Zielordner"));
		if (!destination.exists()) {
			throw new Exception("Der IMAP-Zielordner wurde nicht gefunden.");
		}
		destination.open(Folder.READ_WRITE);
		try {
			// Throws if the destination's UIDVALIDITY no longer matches the receipt or the message
			// has gone.
			Message transferred = activeMessage(destination, receipt.uid(),
					receipt.uidValidity());
			boolean uidPlus = store.hasCapability("UIDPLUS");
			if (removeCopy) {
				if (!uidPlus) {
					throw cannotDeletePermanently();
				}
				deletePermanently(destination, transferred);
				return;
			}
			requireKnownGeneration(originalUidValidity);
			// transferTarget also rejects an original folder equal to the destination.
			IMAPFolder original = (IMAPFolder) transferTarget(
					store, destination, originalMailboxId);
			// Opened only to read its UIDVALIDITY; the move itself runs from the destination
			// folder.
			original.open(Folder.READ_ONLY);
			try {
				requireCurrentGeneration(original, originalUidValidity);
				moveSingleMessage(destination, transferred, original,
						store.hasCapability("MOVE"), uidPlus);
			} finally {
				closeQuietly(original);
			}
		} finally {
			closeQuietly(destination);
		}
	}

	/**
	 * The target must exist, be able to hold messages and differ from the source.
	 */
	private static Folder transferTarget(IMAPStore store, IMAPFolder source,
			String targetMailboxId) throws Exception {
		Folder target = store.getFolder(required(
				targetMailboxId, "IMAP-Zielordner"));
		if (!target.exists() || (target.getType() & Folder.HOLDS_MESSAGES) == 0) {
			throw new Exception("Der IMAP-Zielordner wurde nicht gefunden.");
		}
		if (ImapMailboxRoles.samePath(
				source.getFullName(), target.getFullName())) {
			throw new IllegalArgumentException(
					"Quell- und Zielordner dürfen nicht identisch sein.");
		}
		return target;
	}

	/**
	 * Strict lookup: throws on a generation mismatch and on a message that is missing or already
	 * flagged deleted.
	 */
	private static Message activeMessage(UIDFolder folder, long uid,
			long expectedUidValidity) throws Exception {
		requireCurrentGeneration(folder, expectedUidValidity);
		Message message = folder.getMessageByUID(uid);
		if (message == null || message.isSet(Flags.Flag.DELETED)) {
			throw new Exception(
					"Die Nachricht wurde auf dem IMAP-Server nicht mehr gefunden.");
		}
		return message;
	}

	/**
	 * Zero or a negative value means the caller has no UIDVALIDITY for the folder.
	 */
	static void requireKnownGeneration(long expectedUidValidity) {
		if (expectedUidValidity <= 0) {
			throw new IllegalArgumentException(
					"Bitte den Mailordner aktualisieren und die Nachricht erneut auswählen.");
		}
	}

	/**
	 * Any change of UIDVALIDITY means stored UIDs may now name other messages, so the action is
	 * refused.
	 */
	static void requireCurrentGeneration(UIDFolder folder,
			long expectedUidValidity) throws Exception {
		if (folder.getUIDValidity() != expectedUidValidity) {
			throw new IllegalStateException(
					"Der IMAP-Ordner hat sich geändert. " +
					"Bitte die Nachricht erneut auswählen.");
		}
	}

	/**
	 * Closes the store when connecting fails, so no half-open connection is left behind.
	 */
	private static IMAPStore connect(ConnectionSettings settings) throws Exception {
		IMAPStore store = ImapTransport.create(
				Session.getInstance(mailProperties()), settings);
		try {
			ImapTransport.connect(store, settings);
			return store;
		} catch (Exception error) {
			closeQuietly(store);
			throw error;
		}
	}

	/**
	 * A new Properties object is built for each session; the keys apply to the imaps protocol.
	 */
	private static Properties mailProperties() {
		Properties properties = new Properties();
		properties.put("mail.imaps.ssl.enable", "true");
		properties.put("mail.imaps.connectiontimeout",
				String.valueOf(IO_TIMEOUT_MS));
		properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
		return properties;
	}

	/**
	 * Example: " 42 " becomes 42 after trimming, while "0", "-5" and "abc" all end in
	 * IllegalArgumentException.
	 */
	private static long positiveUid(String value) {
		try {
			long uid = Long.parseLong(required(value, "IMAP-UID"));
			if (uid < 1) {
				throw new NumberFormatException();
			}
			return uid;
		} catch (NumberFormatException error) {
			throw new IllegalArgumentException("Die IMAP-UID ist ungültig.");
		}
	}

	/**
	 * Null, empty and whitespace-only values all fail with the label followed by "fehlt."; the
	 * returned value is trimmed.
	 */
	private static String required(String value, String label) {
		String result = value == null ? "" : value.trim();
		if (result.isBlank()) {
			throw new IllegalArgumentException(label + " fehlt.");
		}
		return result;
	}

	/**
	 * close(false) does not expunge. Errors are swallowed so cleanup in finally blocks cannot hide
	 * the primary exception.
	 */
	private static void closeQuietly(Folder folder) {
		try {
			if (folder != null && folder.isOpen()) {
				folder.close(false);
			}
		} catch (Exception ignored) { }
	}

	/**
	 * Only connected stores are closed, and close errors are ignored for the same reason.
	 */
	private static void closeQuietly(Store store) {
		try {
			if (store != null && store.isConnected()) {
				store.close();
			}
		} catch (Exception ignored) { }
	}
}
