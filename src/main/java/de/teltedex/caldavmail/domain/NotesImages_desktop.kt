/*
 * Desktop image helpers. validateNoteImage measures an image as its decoded byte count.
 * clipboardNoteImage reads the system clipboard on the IO dispatcher and turns either a bitmap or
 * a single file into a base64 data URL. It decodes that URL through validateNoteImage before
 * returning it, and gives null when the clipboard offers neither.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.NoteImageSupport
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NotesImages.validate sums this count against its 20 MB limit.
 */
fun validateNoteImage(source: String): Int = NoteImageSupport.decode(source).size

suspend fun clipboardNoteImage(): String? = withContext(Dispatchers.IO) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    when {
        clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
            val image = clipboard.getData(DataFlavor.imageFlavor) as Image
            val width = image.getWidth(null)
            val height = image.getHeight(null)
            // toLong keeps the product from overflowing Int, and 6000 by 4000 is exactly
            // 24,000,000 and passes.
            require(width > 0 && height > 0 && width.toLong() * height <= 24_000_000) { "Bild ist ungültig oder zu groß (max. 24 Megapixel)." }
            // Redrawing into an ARGB buffer lets ImageIO encode any AWT Image as PNG.
            val buffered = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val graphics = buffered.createGraphics()
            try {
                graphics.drawImage(image, 0, 0, null)
            } finally {
                // Disposing in finally frees the graphics context even when drawing throws.
                graphics.dispose()
            }
            val output = ByteArrayOutputStream()
            // ImageIO.write returns false when no PNG writer is found, and check turns that into
            // an exception.
            check(ImageIO.write(buffered, "png", output))
            val source = "data:image/png;base64," + Base64.getEncoder().encodeToString(output.toByteArray())
            validateNoteImage(source)
            source
        }
        clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
            val files = clipboard.getData(DataFlavor.javaFileListFlavor) as List<*>
            // An empty list or several files are rejected.
            require(files.size == 1) { "Bitte jeweils ein Bild einfügen." }
            val file = files.first() as File
            // Allows 1 byte up to 5,242,880 bytes, which is 5 × 1024 × 1024.
            require(file.isFile && file.length() in 1..5_242_880L)
            val bytes = file.inputStream().use { NoteImageSupport.read(it) }
            // Guess the image type from its first byte.
            val mime = when {
                // Each branch also needs a minimum length of 8, 3 or 6 bytes, and any other
                // content is labeled webp.
                bytes.size >= 8 && bytes[0] == 0x89.toByte() -> "png"
                bytes.size >= 3 && bytes[0] == 0xff.toByte() -> "jpeg"
                bytes.size >= 6 && bytes[0] == 0x47.toByte() -> "gif"
                else -> "webp"
            }
            val source = "data:image/${mime};base64," + Base64.getEncoder().encodeToString(bytes)
            validateNoteImage(source)
            source
        }
        else -> null
    }
}
