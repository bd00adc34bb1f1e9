/*
 * Lists the seven settings tabs as enum constants.
 */
package de.teltedex.caldavmail.ui

internal enum class SettingsTab { ACCOUNTS, EMAIL, CALENDAR, CONTACTS, NOTES, MORGA, ADMIN }
