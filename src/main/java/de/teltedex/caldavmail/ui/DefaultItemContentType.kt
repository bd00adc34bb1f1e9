/*
 * Holds a private function that maps any item to a null content type.
 */
package de.teltedex.caldavmail.ui

private val DefaultItemContentType: (Any?) -> Any? = { null }
