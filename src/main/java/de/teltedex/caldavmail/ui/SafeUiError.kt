package de.teltedex.caldavmail.ui

/**
 * The text shown for a failure: its own message, which the code writes for the user, or a
 * general note naming only the kind of failure when it has none.
 */
fun safeUiError(error: Throwable): String =
    error.message?.takeIf(String::isNotBlank)
        ?: "Unerwarteter Fehler (${error.javaClass.simpleName})."

@JvmName("safeUiErrorOf")
fun Throwable.safeUiError(): String = safeUiError(this)
