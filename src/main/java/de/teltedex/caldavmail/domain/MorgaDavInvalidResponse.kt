/*
 * Exception with a fixed German message reporting an invalid DAV response and asking to fetch
 * again.
 */
package de.teltedex.caldavmail.domain

class MorgaDavInvalidResponse :
    IllegalStateException("Die DAV-Antwort ist ungültig. Bitte erneut abrufen.")
