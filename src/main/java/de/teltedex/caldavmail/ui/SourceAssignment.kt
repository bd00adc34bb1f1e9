/*
 * Binds a contact source link to the book selection it targets.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink

internal data class SourceAssignment(val target: BookSelection, val link: ContactSourceLink)
