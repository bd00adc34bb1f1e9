/*
 * Turns contact photos into JPEG or PNG base64 data URLs capped at ContactPhotoMaxBytes.
 * contactPhoto takes the first PHOTO property that is already such a data URL, or rebuilds one
 * from a base64 value and its TYPE parameter, and keeps it only if validateContactPhoto accepts
 * it. pickContactPhoto builds one from the picker's result.
 */
package de.teltedex.caldavmail.domain

const val ContactPhotoMaxBytes = 1024 * 1024

private val photoMimeTypes = listOf("image/jpeg", "image/png")
/**
 * Matches ENCODING=b or base64, optionally quoted, ending at a semicolon or at the end of the
 * header.
 */
private val binaryPhoto = Regex("""(?i);ENCODING="?(b|base64)"?(?:;|$)""")
private val photoType = Regex("""(?i);TYPE="?(jpeg|jpg|png)"?(?:;|$)""")

fun validateContactPhoto(source: String) {
    // Reject oversized data URLs before decoding them
    require(source.length <= 1_398_132)
    require(photoMimeTypes.any { source.startsWith("data:$it;base64,") })
    require(validateNoteImage(source) <= ContactPhotoMaxBytes)
}

fun VCardDocument.contactPhoto(): String? = properties.asSequence()
    .filter { it.name == "PHOTO" }
    .mapNotNull { photo ->
        when {
            photoMimeTypes.any { photo.value.startsWith("data:$it;base64,") } -> photo.value
            photo.header.contains(binaryPhoto) -> {
                // JPG becomes jpeg, so a header of ";ENCODING=b;TYPE=JPG" yields
                // "data:image/jpeg;base64,..." and a header without TYPE skips this property.
                val type = photoType.find(photo.header)?.groupValues?.get(1)
                    ?.lowercase()?.replace("jpg", "jpeg") ?: return@mapNotNull null
                "data:image/$type;base64,${photo.value}"
            }
            else -> null
        }?.takeIf { runCatching { validateContactPhoto(it) }.isSuccess }
    }
    .firstOrNull()

suspend fun pickContactPhoto(): String? {
    val picked = defaultCalendarAttachmentPicker().pick(ContactPhotoMaxBytes, photoMimeTypes) ?: return null
    // A failed check throws out of this function, unlike contactPhoto, which drops the value.
    return "data:${
        picked.mimeType.lowercase().replace("image/jpg", "image/jpeg")
    };base64,${picked.base64Data}".also(::validateContactPhoto)
}
