package de.teltedex.caldavmail.protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the diagnostics log into one directory: diagnostics.log, rotated to diagnostics.1.log at
 * 1 MiB, and the end of the extended-logging window in extended-until. All state lives in these
 * files, so any number of writers over the same directory agree. Writing never throws: a log that
 * cannot be written is skipped.
 */
public final class DiagnosticLogWriter {
    private static final String LOG = "diagnostics.log";
    private static final String PREVIOUS_LOG = "diagnostics.1.log";
    private static final String EXTENDED_UNTIL = "extended-until";
    private static final long MAX_LOG_BYTES = 1024 * 1024;
    private static final int MAX_DETAIL_CHARS = 4_000;
    private static final int MAX_STACK_FRAMES = 12;
    /** Writers are created per call, so they share one lock. */
    private static final Object LOCK = new Object();

    private final File directory;

    public DiagnosticLogWriter(File directory) {
        this.directory = directory;
    }

    /** Entries marked extendedOnly are written only while the extended window is open. */
    public void log(String level, String event, String detail, Throwable error, boolean extendedOnly) {
        // The window is read from the file on every call, so a change made by another writer takes
        // effect at once.
        if (extendedOnly && !isExtendedEnabled()) return;
        StringBuilder entry = new StringBuilder()
                .append(Instant.now()).append(' ').append(level).append(' ')
                .append(oneLine(event));
        if (detail != null && !detail.isBlank()) entry.append(' ').append(oneLine(detail));
        entry.append('\n');
        if (error != null) entry.append(stackTrace(error));
        synchronized (LOCK) {
            try {
                // This runs under the lock on every write, so a directory removed between writes
                // is created again.
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                File log = new File(directory, LOG);
                // The size is checked before the append, so the current log can pass 1 MiB by the
                // entry that crosses it. Only one older file is kept, and each rotation replaces
                // it.
                if (log.length() >= MAX_LOG_BYTES) {
                    File previous = new File(directory, PREVIOUS_LOG);
                    Files.deleteIfExists(previous.toPath());
                    // If the rename fails, the current log is deleted instead, so it still starts
                    // again from empty.
                    if (!log.renameTo(previous)) Files.deleteIfExists(log.toPath());
                }
                Files.writeString(log.toPath(), entry, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // Diagnostics must not break the operation being logged.
            }
        }
    }

    public boolean isExtendedEnabled() {
        // The comparison is strict, so an end time equal to now already counts as closed, and 0
        // always means off.
        return extendedUntilEpochMillis() > System.currentTimeMillis();
    }

    /** 0 when extended logging was never enabled or was turned off. */
    public long extendedUntilEpochMillis() {
        synchronized (LOCK) {
            try {
                File file = new File(directory, EXTENDED_UNTIL);
                if (!file.isFile()) return 0;
                // Surrounding whitespace such as a trailing newline is ignored. Any other content
                // that is not a number reads as 0, that is off.
                return Long.parseLong(Files.readString(file.toPath(), StandardCharsets.US_ASCII).trim());
            } catch (IOException | NumberFormatException unreadable) {
                return 0;
            }
        }
    }

    public void setExtendedUntilEpochMillis(long epochMillis) throws IOException {
        synchronized (LOCK) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Der Diagnoseordner konnte nicht angelegt werden.");
            }
            // Negative times are stored as 0, which reads as off.
            Files.writeString(new File(directory, EXTENDED_UNTIL).toPath(), Long.toString(Math.max(0, epochMillis)),
                    StandardCharsets.US_ASCII);
        }
    }

    /** Bytes of all files in the diagnostics directory. */
    public long totalBytes() {
        synchronized (LOCK) {
            // listFiles gives null when the directory is missing or unreadable, and the total is
            // then 0. The extended-until file is counted too.
            File[] files = directory.listFiles(File::isFile);
            long total = 0;
            if (files != null) for (File file : files) total += file.length();
            return total;
        }
    }

    /** Deletes the logs; the extended window stays as it is. */
    public void clear() throws IOException {
        synchronized (LOCK) {
            Files.deleteIfExists(new File(directory, PREVIOUS_LOG).toPath());
            Files.deleteIfExists(new File(directory, LOG).toPath());
        }
    }

    /** Writes the header lines, then the older and the current log, into target. */
    public void createReport(File target, List<String> header) throws IOException {
        List<String> lines = new ArrayList<>(header);
        lines.add("Erweiterte Protokollierung: " + (isExtendedEnabled()
                ? "aktiv bis " + Instant.ofEpochMilli(extendedUntilEpochMillis()) : "aus"));
        lines.add("");
        synchronized (LOCK) {
            // The older file comes first, so the report runs in writing order.
            for (String name : List.of(PREVIOUS_LOG, LOG)) {
                File log = new File(directory, name);
                if (log.isFile()) lines.addAll(Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
            }
        }
        // The absolute form gives a bare file name such as "report.txt" a parent directory that
        // can be created.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Der Ordner für den Diagnosebericht konnte nicht angelegt werden.");
        }
        Files.write(target.toPath(), lines, StandardCharsets.UTF_8);
    }

    private static String oneLine(String value) {
        // "\r\n" is replaced first, so a CRLF ending becomes one space, not two.
        String line = value.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        // For example, a 5,000-character value keeps its first 4,000 characters followed by "…".
        return line.length() > MAX_DETAIL_CHARS ? line.substring(0, MAX_DETAIL_CHARS) + "…" : line;
    }

    /** The exception chain with at most MAX_STACK_FRAMES frames each, indented under the entry. */
    private static String stackTrace(Throwable error) {
        StringBuilder result = new StringBuilder();
        int depth = 0;
        // The chain is capped at 8 throwables, so even a cyclic cause chain ends.
        for (Throwable current = error; current != null && depth < 8; current = current.getCause(), depth++) {
            // The indentation keeps trace lines apart from entry lines, which start with a
            // timestamp.
            result.append(depth == 0 ? "  " : "  caused by ").append(current.getClass().getName());
            if (current.getMessage() != null) result.append(": ").append(oneLine(current.getMessage()));
            result.append('\n');
            StackTraceElement[] frames = current.getStackTrace();
            for (int index = 0; index < Math.min(frames.length, MAX_STACK_FRAMES); index++) {
                result.append("    at ").append(frames[index]).append('\n');
            }
            if (current.getCause() == current) break;
        }
        return result.toString();
    }
}
