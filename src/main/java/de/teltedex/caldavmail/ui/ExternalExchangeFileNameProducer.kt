/*
 * Publishes the external file's display name, possibly null, into a Compose produceState scope
 * when produce runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope

private class ExternalExchangeFileNameProducer(private val externalExchangeFile: ExternalExchangeFile) {

    suspend fun produce(scope: ProduceStateScope<String?>) {

        scope.value = externalExchangeFile.displayName()
    }
}
