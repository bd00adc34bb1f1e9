/*
 * Signals that an organization update would shift data between ORG rows.
 */
package de.teltedex.caldavmail.domain

class PublishedOrganizationConflict : IllegalStateException()
