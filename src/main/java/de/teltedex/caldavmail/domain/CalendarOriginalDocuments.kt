/*
 * Keeps calendar originals in SecureTextStorage as Base64 parts of at most 2 MiB plus a manifest,
 * all named after the reference's fileId. publish derives a new reference from the text's digest,
 * and restore stores bytes fetched elsewhere; both write through publishLocked. load and
 * loadIfPresent rebuild the text from the parts and check the digest. One mutex serialises these
 * entry points, while manifest takes no lock and is also called directly by the cloud sync.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stores calendar originals as immutable local files described by a manifest.
 * Every part is written and read back before the manifest is written, and an
 * existing file is never replaced with different content.
 */
class CalendarOriginalDocuments(private val files: SecureTextStorage) {
    /**
     * Kotlin's Mutex is not reentrant, so code inside withLock must call loadLocked and
     * publishLocked, never load or publish, or it would suspend forever.
     */
    private val mutex = Mutex()

    suspend fun publish(
        text: String,
        previous: CalendarOriginalReference? = null,
        interpretationTimeZone: String = previous?.interpretationTimeZone
            ?.takeIf(String::isNotEmpty) ?: calendarOriginalDefaultTimeZone(),
    ): CalendarOriginalDocument = mutex.withLock {
        val bytes = originalUtf8(text)
        val timeZone = normalizeCalendarOriginalTimeZone(interpretationTimeZone)
        // A previous reference with a non-empty zone pins the zone, and a different normalised
        // zone is rejected.
        require(previous?.interpretationTimeZone.isNullOrEmpty() ||
            normalizeCalendarOriginalTimeZone(requireNotNull(previous).interpretationTimeZone) == timeZone)
        val components = inspectCalendarOriginal(text, timeZone)
        val generation = calendarOriginalDigest(bytes)
        if (previous != null) {
            // Loaded whenever previous is given, so a previous reference whose files are missing
            // fails even when the text changed.
            val existing = loadLocked(previous)
            // An unchanged digest means nothing is written; the existing document is returned once
            // its text matches.
            if (previous.generation == generation) {
                require(existing.text == text)
                return@withLock existing
            }
        }
        val id = (newCalendarRecordId() + newCalendarRecordId()).replace("-", "")
        // The logical id survives across generations, but fileId is new on each publish, so a new
        // generation never touches the previous generation's files.
        val currentId = previous?.id ?: id
        // The parts count is a ceiling division: 2,097,152 bytes give 1 part and 2,097,153 give 2.
        // Empty text gives 0 / 2,097,152 + 1 = 1, because (0 - 1) / 2,097,152 truncates toward
        // zero.
        val reference = CalendarOriginalReference(
            id = currentId,
            generation = generation,
            size = bytes.size,
            // Parts hold at most 2 MiB each.
            parts = (bytes.size - 1) / 2_097_152 + 1,
            fileId = id,
            interpretationTimeZone = timeZone,
        )
        publishLocked(reference, bytes)
        CalendarOriginalDocument(reference, text, components)
    }

    suspend fun load(reference: CalendarOriginalReference): CalendarOriginalDocument =
        mutex.withLock { loadLocked(reference) }

    /** Returns null when no manifest is stored for the reference. */
    internal suspend fun loadIfPresent(
        reference: CalendarOriginalReference,
    ): CalendarOriginalDocument? = mutex.withLock {
        reference.validate()
        // Presence is judged by the manifest alone; missing parts still make loadLocked throw.
        if (files.read(manifestName(reference.fileId)) == null) null
        else loadLocked(reference)
    }

    /** Reads the stored manifest and checks that it belongs to the reference. */
    internal suspend fun manifest(reference: CalendarOriginalReference): CalendarOriginalManifest {
        reference.validate()
        val encoded = files.read(manifestName(reference.fileId))
            ?: error("Das Kalenderoriginal fehlt lokal.")
        val manifest = CalendarOriginalManifest.decode(encoded)
        // Rejects a manifest whose embedded reference differs in any field from the requested one.
        require(manifest.reference == reference)
        return manifest
    }

    /** Writes verified original bytes under the file id recorded in the reference. */
    internal suspend fun restore(
        reference: CalendarOriginalReference,
        bytes: ByteArray,
    ): CalendarOriginalDocument = mutex.withLock {
        reference.validate()
        // The bytes must have exactly the referenced size and digest before anything is written.
        require(bytes.size == reference.size &&
            calendarOriginalDigest(bytes) == reference.generation)
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        val components = inspectCalendarOriginal(text, reference.interpretationTimeZone)
        // Existing files with identical content are accepted without rewriting, so restoring an
        // original that is already stored succeeds.
        publishLocked(reference, bytes)
        CalendarOriginalDocument(reference, text, components)
    }

    private suspend fun loadLocked(reference: CalendarOriginalReference): CalendarOriginalDocument {
        val manifest = manifest(reference)
        val combined = ByteArray(reference.size)
        var offset = 0
        manifest.parts.forEachIndexed { index, expected ->
            val encoded = files.read(partName(reference.fileId, index))
                ?: error("Ein Teil des Kalenderoriginals fehlt lokal.")
            val part = checkedOriginalPart(encoded, expected)
            part.copyInto(combined, offset)
            offset += part.size
        }
        // Final check over all joined bytes, after each part has passed its own check.
        require(calendarOriginalDigest(combined) == reference.generation) {
            "Das Kalenderoriginal ist unvollständig oder verändert."
        }
        val text = combined.decodeToString(throwOnInvalidSequence = true)
        return CalendarOriginalDocument(
            reference,
            text,
            inspectCalendarOriginal(text, reference.interpretationTimeZone),
        )
    }

    private suspend fun publishLocked(reference: CalendarOriginalReference, bytes: ByteArray) {
        reference.validate()
        val parts = (0 until reference.parts).map { index ->
            val start = index * 2_097_152
            // The last part is clamped to the end of the data: 5,000,000 bytes in 3 parts give
            // slices ending at 2,097,152, then 4,194,304, then 5,000,000.
            val end = minOf(bytes.size, start + 2_097_152)
            val part = bytes.copyOfRange(start, end)
            val expected = CalendarOriginalPart(part.size, calendarOriginalDigest(part))
            val encoded = calendarOriginalBase64(part)
            immutableWrite(partName(reference.fileId, index), encoded)
            // Each part is read back and checked right after writing, before the next part is
            // handled.
            checkedOriginalPart(checkNotNull(files.read(partName(reference.fileId, index))) {
                "Kalenderdatei wurde nicht gespeichert."
            }, expected)
            expected
        }
        val manifest = CalendarOriginalManifest(reference, parts)
        // The manifest is written only after every part was verified, and it is then read back
        // through manifest and compared.
        immutableWrite(manifestName(reference.fileId), manifest.encode())
        require(manifest(reference) == manifest) {
            "Das Kalenderoriginal wurde nicht vollständig gespeichert."
        }
    }

    /**
     * Write-once: an absent name is written, an identical value is left alone, and a different
     * value throws instead of overwriting.
     */
    private suspend fun immutableWrite(name: String, value: String) {
        val current = files.read(name)
        if (current != null) {
            require(current == value) { "Eine unveränderliche Kalenderdatei wurde verändert." }
            return
        }
        files.write(name, value)
    }

    /**
     * Names depend only on fileId, so each publish gets its own set of names.
     */
    private fun manifestName(id: String) = "calendar-original-$id-manifest"

    private fun partName(id: String, index: Int) = "calendar-original-$id-part-$index"
}
