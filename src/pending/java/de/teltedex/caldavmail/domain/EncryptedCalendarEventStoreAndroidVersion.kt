/*
 * Declares a CalendarEventStore that holds a CalendarOriginalDocuments built from the same context
 * and key store.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val context: Context,
    private val keyStore: LocalSecretKeyStore
) : CalendarEventStore {

    private val originals = CalendarOriginalDocuments(context, keyStore)
    /**
     * This coroutine Mutex is not reentrant, so code already inside withLock must not lock it
     * again.
     */
    private val mutex = Mutex()
}
