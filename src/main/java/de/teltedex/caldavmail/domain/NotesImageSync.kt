/*
 * Converts a note payload between inline data-URI images and image references, using the service
 * and session for attachment storage and the key for ids and encryption. externalize stores each
 * distinct image, and hydrate fetches, decrypts and checks it. Both return the payload unchanged
 * when nothing matches.
 */
package de.teltedex.caldavmail.domain

class NotesImageSync(private val service: MorgaCloudService, private val session: MorgaCloudSession, private val key: String) {
    // Moves inline data-URI images into encrypted calendar attachments and leaves references in the note.
    suspend fun externalize(id: String, payload: String): String {
        val note = NotesCodec.decode("notes.page", id, payload)
        val sources = NotesImages.sources(note).distinct(); if (sources.isEmpty()) return payload
        // The id is derived from the image data, so an image that already exists is not uploaded
        // again. For example, data:image/png;base64,AAA becomes morga-note-image:png:<id>.
        val replacements = sources.associateWith { source -> val data = source.substringAfter(','); val imageId = service.calendarAttachmentId(session.userId, data, key); require(Regex("[a-f0-9]{64}").matches(imageId)); if (!service.hasCalendarAttachment(session, imageId)) service.putCalendarAttachment(session, imageId, service.encryptVault(imageId, data, key)); val kind = source.substringAfter("data:image/").substringBefore(';'); "morga-note-image:$kind:$imageId" }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }
    // Resolves image references back into data URIs, checking that each attachment matches its id.
    suspend fun hydrate(id: String, payload: String): String {
        val note = NotesCodec.decode("notes.page", id, payload, true)
        val refs = NotesImages.sources(note).filter { it.startsWith("morga-note-image:") }.distinct(); if (refs.isEmpty()) return payload
        // The id is recomputed from the decrypted plaintext, so a swapped or altered attachment
        // fails the require.
        val replacements = refs.associateWith { ref -> val imageId = ref.substringAfterLast(':'); val kind = ref.substringAfter("morga-note-image:").substringBefore(':'); val cipher = service.getCalendarAttachment(session, imageId); require(cipher.vaultId == imageId); val data = service.openVaultWithKey(MorgaRemoteVault(cipher, 0L, "", emptyList()), key).plaintext; require(service.calendarAttachmentId(session.userId, data, key) == imageId) { "Bildinhalt und Referenz stimmen nicht überein." }; "data:image/$kind;base64,$data" }
        val hydrated = NotesImages.replace(note, replacements); NotesImages.validate(hydrated); return NotesCodec.encode(hydrated)
    }
}
