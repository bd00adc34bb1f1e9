/*
 * Compares stored binary contact values with raw bytes, and reads a contact inventory through the
 * shared stable-read routine.
 */
@file:JvmName("DavDeviceContactContentsKt")

package de.teltedex.caldavmail.domain

import kotlin.text.substringAfter
import kotlin.text.substringBefore

// Binary values are stored as "<size>:<digest>".
fun DavDeviceContactValue.matchesBinary(bytes: ByteArray): Boolean =
    type == DavDeviceContactValueType.BINARY_SHA256 &&
        value.substringBefore(':').toLong() == bytes.size.toLong() &&
        value.substringAfter(':') == calendarOriginalDigest(bytes)

/**
 * Specialises readStableDavDeviceContents for contacts by passing the inventory revision getter
 * and the DavDeviceContactInventoryChanged constructor.
 */
suspend fun readStableDavDeviceContactInventory(
    checkOwner: suspend () -> Unit,
    capture: suspend () -> DavDeviceContactInventory,
): DavDeviceContactInventory =
    readStableDavDeviceContents(
        checkOwner,
        capture,
        DavDeviceContactInventory::revision,
        ::DavDeviceContactInventoryChanged,
    )
