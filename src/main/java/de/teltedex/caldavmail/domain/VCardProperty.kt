/*
 * Holds one parsed vCard property: its name, raw header and value.
 */
package de.teltedex.caldavmail.domain

data class VCardProperty(val name: String, val header: String, val value: String)
