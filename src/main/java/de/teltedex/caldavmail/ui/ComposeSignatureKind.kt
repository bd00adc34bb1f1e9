/*
 * Three compose kinds a signature is chosen for: new, reply, forward.
 */
package de.teltedex.caldavmail.ui

internal enum class ComposeSignatureKind {
    NEW,
    REPLY,
    FORWARD;
}
