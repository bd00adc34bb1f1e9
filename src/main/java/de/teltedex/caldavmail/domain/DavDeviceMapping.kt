/*
 * Links one entity key to its remote resource id and provider id, with both sides' versions and a
 * baseline projection, and converts the whole link to and from one string via CollectionFields.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceMapping(
    val entityKey: String,
    val resourceId: String,
    val providerId: String,
    val remoteVersion: String,
    val providerVersion: String,
    val baselineProjection: String,
    val original: CalendarOriginalReference? = null,
) {
    /**
     * Field order here must match the indexes decode reads; a null original is written as an empty
     * seventh field.
     */
    fun encode(): String {
        return CollectionFields.encode(
            entityKey,
            resourceId,
            providerId,
            remoteVersion,
            providerVersion,
            baselineProjection,
            original?.encode().orEmpty(),
        )
    }

    companion object {
        fun decode(raw: String): DavDeviceMapping {
            val values = CollectionFields.decode(raw)
            // Throws IllegalArgumentException unless exactly seven fields return and the first
            // three are non-blank; the rest may be empty.
            require(
                values.size == 7 &&
                    values[0].isNotBlank() &&
                    values[1].isNotBlank() &&
                    values[2].isNotBlank(),
            )
            // An empty seventh field decodes back to a null original.
            return DavDeviceMapping(
                entityKey = values[0],
                resourceId = values[1],
                providerId = values[2],
                remoteVersion = values[3],
                providerVersion = values[4],
                baselineProjection = values[5],
                original = values[6].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
            )
        }
    }
}
