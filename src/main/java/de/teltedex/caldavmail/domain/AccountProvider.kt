/*
 * Names the mail providers discovery recognizes; OTHER covers every other domain.
 */
package de.teltedex.caldavmail.domain

enum class AccountProvider {
    STRATO,
    GOOGLE,
    MICROSOFT,
    APPLE,
    OTHER,
    NETCOLOGNE,
    NETAACHEN
}
