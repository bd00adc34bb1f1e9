/*
 * Carries out message commands through the AWT desktop and Swing. A mail draft opens as a mailto
 * URI in the system mail handler, and a document prints from a Swing HTML pane. A location opens
 * as a Google Maps search in the browser. All three use one shared percent-encoding helper.
 */
package de.teltedex.caldavmail.ui

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.swing.JEditorPane
import javax.swing.SwingUtilities

internal class DesktopPlatformMessageCommands : PlatformMessageCommands {
    override fun openDraft(to: String, subject: String, body: String) {
        val recipients = normalizedEmailAddresses(to)
        val uri = URI(
            buildString {
                append("mailto:")
                append(recipients.encode(preserveAddressCharacters = true))
                append("?subject=")
                append(subject.encode())
                append("&body=")
                append(body.encode())
            },
        )
        Desktop.getDesktop().mail(uri)
    }

    /**
     * Runs later on the Swing event thread, and any exception from building or printing the pane
     * goes to onError instead of the caller.
     */
    override fun printOrSavePdf(subject: String, document: String, onError: (Exception) -> Unit) = SwingUtilities.invokeLater {
        try {
            val pane = JEditorPane().apply {
                setSwingHtmlDocument(this, document, true)
                isEditable = false
            }
            pane.print()
        } catch (error: Exception) {
            onError(error)
        }
    }

    override fun openMapLocation(location: String) {
        val query = location.trim().encode()
        Desktop.getDesktop()
            .browse(URI("https://www.google.com/maps/search/?api=1&query=$query"))
    }

    private fun String.encode(preserveAddressCharacters: Boolean = false): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8)
            .replace("+", "%20")
            .let {
                if (!preserveAddressCharacters) it
                else it.replace("%40", "@").replace("%2C", ",")
            }
}
