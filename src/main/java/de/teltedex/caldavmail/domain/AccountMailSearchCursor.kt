package de.teltedex.caldavmail.domain

/** Opaque continuation state for a paged account mail search. */
interface AccountMailSearchCursor
