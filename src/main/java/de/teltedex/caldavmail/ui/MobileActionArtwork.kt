/*
 * Names the artwork for the mobile action buttons.
 */
package de.teltedex.caldavmail.ui

enum class MobileActionArtwork {
    OPEN_SWITCHER, COMPOSE_MAIL, SETTINGS, FILTER
}
