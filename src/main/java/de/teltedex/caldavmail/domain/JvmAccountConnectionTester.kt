/*
 * Runs account connection checks on the IO dispatcher and turns protocol-layer results into German
 * status messages. testMail checks a single mail protocol. test either discovers CalDAV calendars
 * for accounts without mail or runs the full tester inside a diagnostics operation. An
 * IllegalArgumentException becomes a failed state instead of being thrown.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery
import de.teltedex.caldavmail.protocol.ConnectionTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountConnectionTester : AccountConnectionTester {
    override suspend fun testMail(account: AccountDraft, protocol: MailConnectionProtocol): ConnectionCheckState =
        withContext(Dispatchers.IO) {
            try {
                val selectedAccount = when (protocol) {
                    // Only the other protocol's port is replaced, with a fixed value, so the
                    // protocol under test keeps the port from the draft.
                    MailConnectionProtocol.IMAP -> account.copy(smtpPort = 465)
                    MailConnectionProtocol.SMTP -> account.copy(imapPort = 993)
                }
                val settings = selectedAccount.toProtocolSettings()
                val tester = de.teltedex.caldavmail.protocol.ConnectionTester()
                when (protocol) {
                    MailConnectionProtocol.IMAP -> tester.checkImap(settings)
                    MailConnectionProtocol.SMTP -> tester.checkSmtp(settings)
                }.toState()
            } catch (error: IllegalArgumentException) {
                ConnectionCheckState(false, error.message ?: "Kontoeinstellungen sind ungültig.")
            }
        }

    override suspend fun test(account: AccountDraft): ConnectionTestSummary = withContext(Dispatchers.IO) {
        // Accounts without mail get both mail checks marked successful as not required, so only
        // the CalDAV discovery can fail.
        if (!account.supportsMail()) {
            return@withContext try {
                CalDavCalendarDiscovery().discover(account.toProtocolSettings())
                val notRequired = ConnectionCheckState(true, "Für dieses Kalenderkonto nicht erforderlich.")
                ConnectionTestSummary(notRequired, notRequired, ConnectionCheckState(true, "CalDAV-Verbindung erfolgreich."))
            } catch (error: Exception) {
                val notRequired = ConnectionCheckState(true, "Für dieses Kalenderkonto nicht erforderlich.")
                ConnectionTestSummary(
                    notRequired,
                    notRequired,
                    ConnectionCheckState(false, error.message ?: "CalDAV-Verbindung fehlgeschlagen."),
                )
            }
        }
        try {
            val diagnostics = defaultDiagnosticService()
            // The full test runs under the operation name "connection.test", and an unsuccessful
            // report also logs a warning with each protocol's success flag.
            diagnostics.operation("connection.test") {
                ConnectionTester().test(account.toProtocolSettings())
            }.also { report ->
                if (!report.isSuccessful) {
                    defaultDiagnosticService().warning(
                        "connection.test.failed",
                        "imap=${report.imap.isSuccess} smtp=${report.smtp.isSuccess} caldav=${report.calDav.isSuccess}",
                    )
                }
            }.let {
                ConnectionTestSummary(it.imap.toState(), it.smtp.toState(), it.calDav.toState())
            }
        } catch (error: IllegalArgumentException) {
            val failure = ConnectionCheckState(false, error.message ?: "Kontoeinstellungen sind ungültig.")
            ConnectionTestSummary(failure, failure, failure)
        }
    }
}
