package de.teltedex.caldavmail.ui

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes [text], and [html] when present, to the system clipboard on the IO
 * dispatcher. With [requireHtml], a missing [html] fails the check instead of
 * copying plain text only.
 */
suspend fun copyNotesToClipboard(
    label: String,
    text: String,
    html: String?,
    requireHtml: Boolean = false,
) {
    withContext(Dispatchers.IO) {
        // Inside withContext, a missing required html throws IllegalStateException to the caller
        // before the clipboard is touched.
        check(!requireHtml || html != null)
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(notesClipboardTransferable(text, html), null)
    }
}

// Offers HTML plus plain text when html is present, plain text otherwise.
fun notesClipboardTransferable(text: String, html: String?): Transferable {
    if (html == null) return StringSelection(text)
    return object : Transferable {
        // HTML comes first because Transferable lists flavors from richest to plainest, so targets
        // that take the first match get the formatted fragment.
        override fun getTransferDataFlavors(): Array<DataFlavor> =
            arrayOf(DataFlavor.fragmentHtmlFlavor, DataFlavor.stringFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor == DataFlavor.fragmentHtmlFlavor || flavor == DataFlavor.stringFlavor

        // Serves exactly the flavors listed above; any other flavor throws
        // UnsupportedFlavorException, as Transferable requires.
        override fun getTransferData(flavor: DataFlavor): String = when (flavor) {
            DataFlavor.fragmentHtmlFlavor -> html
            DataFlavor.stringFlavor -> text
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
}
