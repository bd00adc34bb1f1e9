/*
 * A suspend step that does nothing and always returns true.
 */
package de.teltedex.caldavmail.domain

private class ReturnTrueStep : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = true
}
