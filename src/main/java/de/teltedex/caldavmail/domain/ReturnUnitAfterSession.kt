/*
 * A suspend step that does nothing and returns Unit at once.
 */
package de.teltedex.caldavmail.domain

private class ReturnUnitAfterSession : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
