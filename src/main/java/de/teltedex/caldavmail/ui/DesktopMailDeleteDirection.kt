/*
 * Tells desktopMailIdAfterRemoval which neighbour to try first after a deletion.
 */
package de.teltedex.caldavmail.ui

enum class DesktopMailDeleteDirection {
    NEXT,
    PREVIOUS,
}
