/*
 * Binds one key so calling it runs the action with that key.
 */
package de.teltedex.caldavmail.ui

private class TranslationKeyClick(
    private val action: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        action(key)
    }
}
