/*
 * A suspend step that does nothing and returns Unit immediately.
 */
package de.teltedex.caldavmail.domain

private class ReturnUnitStep : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
