/*
 * Names one of two editor fields, start or end, and is visible only inside this file.
 */
package de.teltedex.caldavmail.ui

private enum class CalendarEditorField {
    START,
    END,
}
