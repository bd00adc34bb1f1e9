package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Matches a lowercase hyphenated version-4 UUID: the third group must start with 4 and the fourth
 * with 8, 9, a or b. Uppercase hex does not match.
 */
internal val hostedTeamId = Regex("""[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}""")

/**
 * A non-null replayed argument overrides the reply's "replayed" field; getValue throws when
 * "applied" is absent, while a missing "team_metadata_revision" yields 0.
 */
internal fun decodeMorgaDavTeamReceipt(root: JsonObject, action: String, replayed: Boolean? = null): MorgaDavTeamReceipt =
    MorgaDavTeamReceipt(
        // "team_receive" replies carry the revision under "dav_revision" instead of "revision"
        davRevision(root, if (action == "team_receive") "dav_revision" else "revision"),
        davText(root, "team_calendar_id"),
        davRevision(root, "team_revision"),
        davRevision(root, "team_key_epoch"),
        root.getValue("applied").jsonArray.map { value ->
            MorgaDavTeamApplied(
                davText(value.jsonObject, "id"),
                davRevision(value.jsonObject, "revision"),
            )
        },
        replayed ?: davFlag(root, "replayed"),
        root["team_metadata_revision"]?.jsonPrimitive?.long ?: 0L,
    )
