package de.teltedex.caldavmail.domain

/**
 * Stand-in for Windows' DPAPI (JNA `Crypt32Util.cryptProtectData`/`cryptUnprotectData`), which
 * only Windows has. Outside Windows the master key is kept as is behind a marker, protected only by
 * the file permissions of the data folder. On Windows it is not used.
 */
object Crypt32StandIn {
    private val marker = "MORGA-NO-DPAPI:".toByteArray(Charsets.US_ASCII)

    val inUse: Boolean = !System.getProperty("os.name").lowercase().contains("windows")

    /**
     * Unlike DPAPI, nothing is encrypted: marker prefixed, flags ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun cryptProtectData(data: ByteArray, flags: Int): ByteArray = marker + data

    @Suppress("UNUSED_PARAMETER")
    fun cryptUnprotectData(data: ByteArray, flags: Int): ByteArray {
        require(data.size >= marker.size && data.copyOf(marker.size).contentEquals(marker)) {
            "Der Hauptschlüssel wurde nicht von diesem Ersatz geschützt."
        }
        return data.copyOfRange(marker.size, data.size)
    }
}
