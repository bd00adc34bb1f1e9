/*
 * Checks and edits the formatted form of a note: a JSON object whose single "ops" array holds
 * insert operations, each carrying text or an image plus optional attributes. operations parses
 * and bounds that array. validate checks every operation against fixed whitelists and requires the
 * joined text to equal the plain text plus one newline. replaceText rewrites the ops after a
 * plain-text edit and runs validate on the result, so text and formatting must stay in step.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object NotesRichText {
    /**
     * These keys are accepted only as the JSON boolean true, and replaceText carries them over to
     * inserted text.
     */
    private val flags = setOf("bold","italic","underline","strike")
    private val fonts = setOf("serif","monospace","arial","times","verdana")
    /**
     * Sizes are stored as strings such as "12pt", so a bare number 12 fails the check.
     */
    private val sizes = setOf(10,12,14,16,18,20,24,28,36,48,72).map { "${it}pt" }.toSet()

    fun operations(raw: String): JsonArray {
        // A failed require here or below throws IllegalArgumentException, and the length is
        // bounded before any parsing happens.
        require(raw.length <= 30_000_000)
        val root = Json.parseToJsonElement(raw).jsonObject
        require(root.keys == setOf("ops"))
        val ops = root.getValue("ops").jsonArray
        // An empty ops array is rejected, so even an empty note needs one op holding its trailing
        // newline.
        require(ops.size in 1..100_000)
        return ops
    }

    fun validate(raw: String, text: String, allowReferences: Boolean = false) {
        // An empty raw string means the note has no formatting and is accepted without comparing
        // it to text.
        if (raw.isEmpty()) return
        val ops = operations(raw)
        val buffer = StringBuilder()
        ops.forEach { element ->
            val op = element.jsonObject
            require(op.keys.all { it == "insert" || it == "attributes" } && op.containsKey("insert"))
            val insert = op.getValue("insert")
            if (insert is JsonPrimitive) {
                // Numeric or boolean inserts are rejected even though they are primitives.
                require(insert.isString)
                buffer.append(insert.content)
            } else {
                val image = insert.jsonObject
                require(image.keys == setOf("image"))
                val source = image.getValue("image").jsonPrimitive.content
                require(isImage(source, allowReferences)) { "Ungültiges Notizbild." }
            }
            op["attributes"]?.jsonObject?.forEach { (key, value) ->
                val primitive = value.jsonPrimitive
                // The !isString checks make the string "true" or "3" fail where a real boolean or
                // number is required, imageWidth is only allowed on image ops, and unknown keys
                // throw IllegalStateException through error.
                when (key) {
                    in flags -> require(!primitive.isString && primitive.booleanOrNull == true)
                    "font" -> require(primitive.content in fonts)
                    "size" -> require(primitive.content in sizes)
                    "header" -> require(!primitive.isString && primitive.intOrNull in 1..6)
                    "indent" -> require(!primitive.isString && primitive.intOrNull in 1..8)
                    "list" -> require(primitive.content == "ordered" || primitive.content == "bullet")
                    "imageWidth" -> require(insert is JsonObject && !primitive.isString && primitive.intOrNull in 10..100)
                    else -> error("Unbekannte Textformatierung: $key")
                }
            }
        }
        // Image ops add nothing to buffer, so for text "ab" the string inserts must join to
        // "ab\n", for example "a" then "b\n".
        require(buffer.toString() == "$text\n") { "Notiztext und Formatierung passen nicht zusammen." }
    }

    /**
     * Accepts a base64 data URL of png, jpeg, gif or webp, or, only when allowReferences is set, a
     * reference form ending in a 64-digit lowercase hex value.
     */
    fun isImage(src: String, allowReferences: Boolean = false): Boolean =
        src.matches(Regex("data:image/(png|jpeg|gif|webp);base64,[A-Za-z0-9+/]+={0,2}")) ||
            (allowReferences && src.matches(Regex("morga-note-image:(png|jpeg|gif|webp):[a-f0-9]{64}")))

    /**
     * Newlines in value become spaces first. Without rich text only the text changes; otherwise
     * the old ops are split around the changed span.
     */
    fun replaceText(element: NoteElement, value: String): NoteElement {
        val next = value.replace('\n',' ')
        if (element.richText.isEmpty()) return element.copy(text = next)
        if (next == element.text) return element
        val source = operations(element.richText)
        val old = element.text
        // Common prefix and suffix of old and new text; only the part between them is replaced.
        val prefix = old.zip(next).takeWhile { it.first == it.second }.size
        // The suffix is capped so it never overlaps the prefix in either string: for old "aa" and
        // new "aaa", the prefix is 2 and the raw suffix 2 drops to 0, leaving "a" to insert.
        val suffix = old.reversed().zip(next.reversed()).takeWhile { it.first == it.second }.size
            .coerceAtMost(old.length - prefix).coerceAtMost(next.length - prefix)
        val before = mutableListOf<JsonElement>()
        val after = mutableListOf<JsonElement>()
        var position = 0
        // Holds the attributes of the text op at the edit point; they are later filtered and
        // applied to the inserted text.
        var inherited: JsonElement? = null
        source.forEachIndexed { index, item ->
            val operation = item.jsonObject
            val insert = operation.getValue("insert")
            if (insert is JsonPrimitive) {
                val text = insert.content
                // The last op ends with the document newline, which is dropped here so positions
                // match element.text and is appended to after once the op is split.
                val content = if (index == source.lastIndex) text.dropLast(1) else text
                // Later matches overwrite earlier ones, so for ops "ab" and "cd" with prefix 2
                // both match and the attributes of "cd" win.
                if (content.isNotEmpty() && position <= prefix && position + content.length >= prefix) inherited = operation["attributes"]
                // For op "hello" at position 0 with prefix 3 and suffix 0, left is 3 and keeps
                // "hel", and right is 5 and keeps nothing.
                val left = (prefix - position).coerceIn(0, content.length)
                val right = (old.length - suffix - position).coerceIn(0, content.length)
                if (left > 0) before += operation.textPart(content.take(left))
                if (right < content.length) after += operation.textPart(content.drop(right))
                position += content.length
                if (index == source.lastIndex) after += operation.textPart("\n")
            } else if (position < prefix) before += operation else after += operation
        }
        val inserted = next.substring(prefix, next.length - suffix)
        val operations = before + (if (inserted.isEmpty()) emptyList() else listOf(buildJsonObject {
            put("insert", inserted)
            // Only flags, font and size are copied, so header, list and indent are not applied to
            // the new text.
            inherited?.let { put("attributes", JsonObject(it.jsonObject.filterKeys { key -> key in flags || key == "font" || key == "size" })) }
        })) + after
        val raw = buildJsonObject { put("ops", JsonArray(operations)) }.toString()
        // If the rebuilt ops fail the check, an exception is thrown and no updated element is
        // returned.
        validate(raw, next)
        return element.copy(text = next, richText = raw)
    }

    /**
     * Keeps the op's attributes and replaces only its insert.
     */
    private fun JsonObject.textPart(value: String) = JsonObject(this + ("insert" to JsonPrimitive(value)))
}
