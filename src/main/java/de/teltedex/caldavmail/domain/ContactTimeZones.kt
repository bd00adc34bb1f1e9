/*
 * Uses the field's own value type, else utc-offset when legacy, else text.
 */
package de.teltedex.caldavmail.domain

fun contactTimeZoneValueType(
    field: VCardContactField,
    legacy: Boolean,
): String = field.valueType ?: if (legacy) {
    "utc-offset"
} else {
    "text"
}
