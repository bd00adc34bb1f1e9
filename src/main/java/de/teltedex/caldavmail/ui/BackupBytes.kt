/*
 * Saves bytes as a .vcf vCard file named after a cleaned-up label.
 */
package de.teltedex.caldavmail.ui

/**
 * Any character except letters, digits, space, dot, underscore or hyphen becomes "_", so "a/b"
 * gives "a_b.vcf".
 */
internal suspend fun backupBytes(files: ExchangeFiles, label: String, bytes: ByteArray): Boolean =
    files.write(ExchangeFileType.VCARD, label.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_") + ".vcf", bytes)
