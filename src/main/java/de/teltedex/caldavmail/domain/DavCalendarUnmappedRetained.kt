/*
 * Groups remote and native string sets with their changed counterparts. NONE gives an instance
 * whose four sets are all empty.
 */
package de.teltedex.caldavmail.domain

class DavCalendarUnmappedRetained(
    val remote: Set<String>,
    val native: Set<String>,
    val changedRemote: Set<String>,
    val changedNative: Set<String>,
) {
    companion object {
        val NONE = DavCalendarUnmappedRetained(emptySet(), emptySet(), emptySet(), emptySet())
    }
}
