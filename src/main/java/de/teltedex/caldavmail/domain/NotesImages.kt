/*
 * Reads, checks and rewrites the images embedded in a note's rich text. Each element's rich text
 * is split into operations by NotesRichText.operations, and an image is an operation whose insert
 * object has an image key. Each of sources, validate and replace walks the operations this way.
 * Validate checks the images that sources finds, and replace swaps image strings for those given
 * in a map.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object NotesImages {
    /**
     * Keeps element and operation order and skips elements with empty rich text and operations
     * with no image insert.
     */
    fun sources(note: NoteDocument): List<String> = note.elements.filter { it.richText.isNotEmpty() }.flatMap { element -> NotesRichText.operations(element.richText).mapNotNull { (it.jsonObject["insert"] as? JsonObject)?.get("image")?.jsonPrimitive?.content } }
    fun validate(note: NoteDocument, allowReferences: Boolean = false) {
        // Duplicates count separately, so 21 images fail even if they are all identical.
        val images = sources(note); require(images.size <= 20) { "Höchstens 20 Bilder je Blatt sind möglich." }
        // References to stored images count nothing towards the size limit, embedded images their decoded size.
        require(images.sumOf { source -> if (source.startsWith("morga-note-image:")) source.also { require(allowReferences && NotesRichText.isImage(it, true)) }.let { 0L } else validateNoteImage(source).toLong() } <= 20_971_520L) { "Bilder eines Blatts dürfen zusammen höchstens 20 MB groß sein." }
    }
    /**
     * Returns a copy of the note, and a replacement equal to its source leaves the operation
     * untouched.
     */
    fun replace(note: NoteDocument, replacements: Map<String, String>) = note.copy(elements = note.elements.map { element ->
        if (element.richText.isEmpty()) element else {
            var changed = false
            val operations = NotesRichText.operations(element.richText).map { operation ->
                val insert = operation.jsonObject["insert"] as? JsonObject
                val source = insert?.get("image")?.jsonPrimitive?.content
                val replacement = replacements[source]
                if (replacement == null || replacement == source) operation else {
                    changed = true
                    // Only the insert value is overwritten, so other keys of the operation stay,
                    // but any insert keys besides image are dropped.
                    JsonObject(operation.jsonObject + ("insert" to buildJsonObject { put("image", replacement) }))
                }
            }
            // Rich text is reserialized as an ops object only when something changed, so untouched
            // elements keep their exact original string.
            if (!changed) element else element.copy(richText = buildJsonObject { put("ops", JsonArray(operations)) }.toString())
        }
    })
}
