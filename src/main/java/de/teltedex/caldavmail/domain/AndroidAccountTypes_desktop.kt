/*
 * Returns a fixed namespace string, identical on every call.
 */
package de.teltedex.caldavmail.domain

fun androidAccountNamespace(): String = "de.example.morga"
