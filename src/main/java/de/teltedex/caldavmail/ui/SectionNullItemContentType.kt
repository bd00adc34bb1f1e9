/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.teltedex.caldavmail.ui

private object SectionNullItemContentType : (Any?) -> Any? {
    override operator fun invoke(nulls: Any?) = null
}
