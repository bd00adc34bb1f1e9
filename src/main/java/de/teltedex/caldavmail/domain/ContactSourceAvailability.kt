/*
 * Lists the four availability states a contact source can have.
 */
package de.teltedex.caldavmail.domain

enum class ContactSourceAvailability { AVAILABLE, OTHER_DEVICE, PERMISSION_REQUIRED, UNAVAILABLE }
