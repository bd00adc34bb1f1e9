/*
 * Exposes noteUploadGroups as a function value that turns records into record groups.
 */
package de.teltedex.caldavmail.domain

internal val uploadGroupsFunction: (List<CollectionRecord>) -> Sequence<List<CollectionRecord>> = ::noteUploadGroups
