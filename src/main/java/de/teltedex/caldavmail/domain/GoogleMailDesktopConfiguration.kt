/*
 * Supplies the client id and secret for Google mail sign-in, taken either from stored credentials
 * or from the "installed" object of a bundled JSON resource. Both paths end in the constructor.
 * The constructor rejects control characters in the secret and builds a GoogleMailAuthorization
 * from the pair, so anything that constructor rejects fails here too.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.GoogleMailAuthorization
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GoogleMailDesktopConfiguration(
    val id: String,
    val secret: String,
) {
    init {
        require(secret.none(Char::isISOControl))
        GoogleMailAuthorization(id, secret)
    }

    companion object {
        fun parse(input: InputStream): GoogleMailDesktopConfiguration {
            // Reading one byte past the limit tells a file of exactly 65,536 bytes, which is
            // accepted, apart from a longer one, which the next check rejects.
            val raw = input.readNBytes(65_537)
            require(raw.size <= 65_536) { "Google-Desktopkonfiguration ist zu groß." }
            val root = Json.parseToJsonElement(raw.decodeToString(throwOnInvalidSequence = true)).jsonObject
            val installed = root.getValue("installed").jsonObject
            // The desktop configuration must not carry any tokens
            require(
                (root.keys + installed.keys).none {
                    // A key such as "refresh_token" fails in any letter case, while "token_uri"
                    // passes.
                    it.contains("token", ignoreCase = true) && !it.equals("token_uri", ignoreCase = true)
                },
            )
            val id = installed.getValue("client_id").jsonPrimitive
            val secret = installed.getValue("client_secret").jsonPrimitive
            require(id.isString && secret.isString)
            return GoogleMailDesktopConfiguration(id.content, secret.content)
        }

        fun resolve(
            stored: GoogleMailCredentials?,
            bundled: () -> InputStream?,
        ): GoogleMailDesktopConfiguration? {
            // Stored credentials take precedence, so the bundled resource is opened only when none
            // are stored, and use closes it after parsing.
            stored?.let { return GoogleMailDesktopConfiguration(it.clientId, it.clientSecret) }
            return bundled()?.use(::parse)
        }

        fun bundled(): InputStream? =
            GoogleMailDesktopConfiguration::class.java.getResourceAsStream("/google-mail-desktop.json")
    }
}
