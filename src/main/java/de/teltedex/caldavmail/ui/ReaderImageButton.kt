/*
 * Three buttons; ReaderImageAction maps its four actions onto them, two sharing MORE_CONTENT.
 */
package de.teltedex.caldavmail.ui

enum class ReaderImageButton {
    LOAD_IMAGES,
    MORE_CONTENT,
    TRUST_SENDER,
}
