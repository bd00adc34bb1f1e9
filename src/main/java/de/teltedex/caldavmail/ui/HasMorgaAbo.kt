/*
 * True only when a saved session exists with account plan "abo".
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

private suspend fun hasMorgaAbo(): Boolean {
    val session = defaultMorgaCloudSessionStore().load()
    return session?.accountPlan == "abo"
}
