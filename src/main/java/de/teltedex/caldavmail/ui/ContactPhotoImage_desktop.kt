/*
 * Turns an image source string into a centered square JPEG at most 256 pixels per side, for
 * showing as a Compose bitmap or storing as a base64 data URL. Both public functions run the
 * shared contactPhotoJpeg pipeline on the IO dispatcher: decode the source, check its size, crop,
 * scale onto a white canvas, then encode. loadContactPhoto turns any thrown failure into null,
 * while prepareContactPhoto lets exceptions reach its caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import de.teltedex.caldavmail.protocol.NoteImageSupport
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

suspend fun loadContactPhoto(source: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        Image.makeFromEncoded(contactPhotoJpeg(source)).use { it.toComposeImageBitmap() }
    }.getOrNull()
}

/** Returns the photo as a square-cropped, scaled JPEG data URL. */
suspend fun prepareContactPhoto(source: String): String = withContext(Dispatchers.IO) {
    val jpeg = contactPhotoJpeg(source)
    "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg)
}

private fun contactPhotoJpeg(source: String): ByteArray {
    val bytes = NoteImageSupport.decode(source)!!
    val original = MemoryCacheImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
        val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return@use null
        try {
            reader.input = stream
            val width = reader.getWidth(0)
            // Width and height come from the image header before the pixels are decoded, so an
            // image reporting zero or more than 2048 pixels on either side is rejected without
            // being read.
            if (width !in 1..2_048) return@use null
            val height = reader.getHeight(0)
            if (height !in 1..2_048) return@use null
            reader.read(0)
        } finally {
            reader.dispose()
        }
    } ?: throw IllegalArgumentException("Required value was null.")
    val crop = minOf(original.width, original.height)
    val target = minOf(crop, 256)
    // Centers the square crop: an 800x600 image gives crop 600, target 256, x 100 and y 0.
    val x = (original.width - crop) / 2
    val y = (original.height - crop) / 2
    val photo = BufferedImage(target, target, BufferedImage.TYPE_INT_RGB)
    val graphics = photo.createGraphics()
    try {
        // The RGB canvas has no alpha channel, so it is filled white first and transparent areas
        // of the source end up white.
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, target, target)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.drawImage(original, 0, 0, target, target, x, y, x + crop, y + crop, null)
    } finally {
        graphics.dispose()
    }
    return ByteArrayOutputStream().also { output ->
        MemoryCacheImageOutputStream(output).use { stream ->
            check(ImageIO.write(photo, "jpeg", stream))
        }
    }.toByteArray()
}
