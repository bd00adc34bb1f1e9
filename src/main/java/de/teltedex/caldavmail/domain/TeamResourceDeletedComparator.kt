/*
 * Orders team resources so non-deleted ones come before deleted ones, ignoring other fields.
 */
package de.teltedex.caldavmail.domain

private class TeamResourceDeletedComparator : Comparator<MorgaDavTeamResource> {
    override fun compare(a: MorgaDavTeamResource, b: MorgaDavTeamResource) =
        compareValues(if (a.deleted) 1 else 0, if (b.deleted) 1 else 0)
}
