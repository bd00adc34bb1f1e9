/*
 * An IllegalStateException that carries the existingBook value for whoever catches it.
 */
package de.teltedex.caldavmail.domain

class DuplicateContactSync(
    val existingBook: String
) : IllegalStateException()
