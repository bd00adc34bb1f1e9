/*
 * Finds the per-user app data folder and keeps a 32-byte AES master key there, protected with
 * DPAPI through Crypt32Util, or through Crypt32StandIn when its inUse flag is set. The same key
 * opens a text store, built anew on each store() call, and a render-image blob store, created once
 * and reused. Each image entry holds a one-byte MIME length, the ASCII MIME type, then the image
 * bytes; saveRenderImage writes this layout and openRenderImage reads it back. Every caller of
 * renderStore and loadOrCreateKey is @Synchronized on this object, so the key and the render store
 * are never created twice at once.
 */
package de.teltedex.caldavmail.domain

import com.sun.jna.platform.win32.Crypt32Util

import de.teltedex.caldavmail.protocol.EncryptedBlobStore
import de.teltedex.caldavmail.protocol.EncryptedTextStore

import java.io.File
import java.security.SecureRandom
import java.util.Arrays

import javax.crypto.spec.SecretKeySpec

object WindowsStorageEnvironment {
    private const val KEY_FILE = "master-key.dpapi"
    /**
     * Upper bound in bytes passed to trimToSize after each image write.
     */
    private const val MAX_RENDER_STORE_BYTES = 512L * 1024 * 1024
    @Volatile private var renderStoreInstance: EncryptedBlobStore? = null

    /**
     * Fails outside Windows unless the DPAPI stand-in is in use, because the key is protected
     * with DPAPI.
     */
    @Synchronized
    fun store(): EncryptedTextStore {
        // Matches any os.name containing "windows", ignoring case.
        check(System.getProperty("os.name").lowercase().contains("windows") || Crypt32StandIn.inUse) {
            "Der Windows-Speicher benötigt DPAPI und kann auf diesem Betriebssystem nicht geöffnet werden."
        }
        val root = applicationRoot()
        // Fails only if the folder is missing, cannot be made, and still is not a directory
        // afterwards, which allows for another process creating it in between.
        if (!root.exists() && !root.mkdirs() && !root.isDirectory) {
            error("Der lokale App-Datenordner konnte nicht angelegt werden.")
        }
        return EncryptedTextStore(
            File(root, "secure-store"),
            loadOrCreateKey(root),
        )
    }

    /**
     * Uses APPDATA when set and non-blank, otherwise user.home/AppData/Roaming, with a
     * "caldav-mail" subfolder in either case.
     */
    fun applicationRoot(): File = File(
        System.getenv("APPDATA")?.takeIf(String::isNotBlank)
            ?: File(System.getProperty("user.home"), "AppData/Roaming").absolutePath,
        "caldav-mail",
    )

    @Synchronized
    fun saveRenderImage(key: String, mimeType: String, bytes: ByteArray) {
        val store = renderStore()
        val name = "img-v2-$key"
        // An existing entry returns at once, which skips both the rewrite and the trimming.
        if (store.exists(name)) return
        val mimeBytes = mimeType.toByteArray(Charsets.US_ASCII)
        // The length must fit the one-byte header, so empty or over-255-byte MIME types are
        // silently not stored. For example, "image/png" gives payload[0]=9 and the image starting
        // at offset 10.
        if (mimeBytes.isEmpty() || mimeBytes.size > 255) return
        val payload = ByteArray(1 + mimeBytes.size + bytes.size)
        payload[0] = mimeBytes.size.toByte()
        mimeBytes.copyInto(payload, destinationOffset = 1)
        bytes.copyInto(payload, destinationOffset = 1 + mimeBytes.size)
        store.write(name, payload)
        store.trimToSize(MAX_RENDER_STORE_BYTES)
    }

    @Synchronized
    fun openRenderImage(key: String): DesktopRenderImage? {
        val store = renderStore()
        // A missing entry returns null.
        val input = store.open("img-v2-$key") ?: return null
        try {
            val mimeLength = input.read()
            // read() returns -1 on an empty entry, which falls outside the range and yields null.
            if (mimeLength !in 1..255) {
                input.close()
                return null
            }
            val mimeBytes = input.readExactly(mimeLength)
            // The returned stream is positioned at the first image byte, and the caller owns it
            // and must close it.
            return DesktopRenderImage(
                mimeType = String(mimeBytes, Charsets.US_ASCII),
                input = input,
            )
        } catch (error: Exception) {
            // Closing before rethrowing releases the handle when readExactly finds a truncated
            // header.
            input.close()
            throw error
        }
    }

    @Synchronized
    fun hasRenderImage(key: String): Boolean = renderStore().exists("img-v2-$key")

    private fun renderStore(): EncryptedBlobStore {
        renderStoreInstance?.let { return it }
        val root = applicationRoot()
        val created = EncryptedBlobStore(
            File(root, "secure-render-store"),
            loadOrCreateKey(root),
        )
        renderStoreInstance = created
        return created
    }

    private fun loadOrCreateKey(root: File): SecretKeySpec {
        val keyFile = File(root, KEY_FILE)
        // Flag 1 = CRYPTPROTECT_UI_FORBIDDEN
        val plain = if (keyFile.exists()) {
            if (Crypt32StandIn.inUse) Crypt32StandIn.cryptUnprotectData(keyFile.readBytes(), 1)
            else Crypt32Util.cryptUnprotectData(keyFile.readBytes(), 1)
        } else {
            // A new key is 32 bytes from SecureRandom.
            val generated = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val protected = if (Crypt32StandIn.inUse) Crypt32StandIn.cryptProtectData(generated, 1)
                else Crypt32Util.cryptProtectData(generated, 1)
            // Writing to a temporary file and then renaming means the final name never refers to a
            // half-written key.
            val temporary = File(root, "$KEY_FILE.tmp")
            temporary.writeBytes(protected)
            if (!temporary.renameTo(keyFile)) {
                temporary.delete()
                error("Der DPAPI-geschützte Hauptschlüssel konnte nicht gespeichert werden.")
            }
            generated
        }
        // The key length is checked on both the loaded path and the generated path.
        require(plain.size == 32) { "Der DPAPI-geschützte Hauptschlüssel hat eine ungültige Länge." }
        try {
            // SecretKeySpec copies the array, so zeroing plain afterwards clears only this local
            // copy.
            return SecretKeySpec(plain, "AES")
        } finally {
            Arrays.fill(plain, 0)
        }
    }
}
