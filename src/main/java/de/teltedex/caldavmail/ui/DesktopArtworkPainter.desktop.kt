/*
 * Loads bundled PNG artwork from the classpath and scales it into square ARGB rasters, either as a
 * lazily built set of window icon sizes assigned to an AWT window or as Compose painters sized
 * from a Dp. Both paths area-average through downsampleDesktopArtwork.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import java.awt.AlphaComposite
import java.awt.Image
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.swing.ImageIcon

// Anchor class for classpath resource lookups.
private object DesktopArtworkResources

/**
 * Throws, naming the path, when the resource is absent or ImageIO cannot decode it; the stream is
 * closed after reading.
 */
private fun loadDesktopArtwork(path: String): BufferedImage =
    requireNotNull(DesktopArtworkResources::class.java.getResourceAsStream("/$path")) {
        "Desktop artwork not found: $path"
    }.use { requireNotNull(ImageIO.read(it)) }

/**
 * Built on first access only, with eleven edge lengths from 16 to 256 pixels.
 */
private val nativeWindowIcons: List<BufferedImage> by lazy {
    val original = loadDesktopArtwork("morga-icon.png")
    listOf(16, 20, 24, 28, 32, 40, 48, 64, 96, 128, 256).map { pixels ->
        downsampleDesktopArtwork(original, pixels)
    }
}

fun desktopWindowIconImages(): List<BufferedImage> = nativeWindowIcons

@Composable
internal fun ApplyDesktopWindowIcons(window: Window) {
    // Icons are reassigned only for a new window, and disposal leaves them set.
    DisposableEffect(window) {
        window.iconImages = desktopWindowIconImages()
        onDispose { }
    }
}

fun downsampleDesktopArtwork(source: BufferedImage, pixels: Int): BufferedImage {
    require(pixels > 0)
    // A source already at that size is returned itself, not copied.
    if (source.width == pixels && source.height == pixels) return source
    // ImageIcon waits until scaling finishes, so drawImage can complete and return true.
    val scaled = ImageIcon(source.getScaledInstance(pixels, pixels, Image.SCALE_AREA_AVERAGING)).image
    return BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB).also { target ->
        val graphics = target.createGraphics()
        try {
            graphics.composite = AlphaComposite.Src
            check(graphics.drawImage(scaled, 0, 0, null))
        } finally {
            graphics.dispose()
        }
    }
}

@Composable
fun rememberDesktopArtworkPainter(path: String, size: Dp = DesktopChrome.IconSize): BitmapPainter {
    // For example, 24dp at density 1.5 gives 36 px, and the floor of 1 meets the downsample
    // precondition.
    val pixels = with(LocalDensity.current) { size.roundToPx().coerceAtLeast(1) }
    val original = remember(path) { loadDesktopArtwork(path) }
    // Rescaled only when the file or the pixel size changes.
    return remember(original, pixels) {
        val raster = downsampleDesktopArtwork(original, pixels)
        val encoded = ByteArrayOutputStream().use { output ->
            ImageIO.write(raster, "png", output)
            output.toByteArray()
        }
        val bitmap = org.jetbrains.skia.Image.makeFromEncoded(encoded).use { it.toComposeImageBitmap() }
        BitmapPainter(bitmap, filterQuality = FilterQuality.None)
    }
}
