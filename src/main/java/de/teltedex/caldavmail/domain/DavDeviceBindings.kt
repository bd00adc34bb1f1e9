/*
 * Holds the device index key, a lowercase UUID pattern, a lazily built shared bindings store, and
 * a check that a binding's initial-seed operations have settled.
 */
package de.teltedex.caldavmail.domain

import kotlin.text.Regex

internal const val DavDeviceIndexKey = "dav-device-bridge-index-v1"
/**
 * Only lowercase hex digits match, and with no anchors find also hits inside longer text.
 */
internal val bindingUuid = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")

/**
 * Built on first use, then every defaultDavDeviceBindings call returns the same store.
 */
private val defaultDavDeviceBindingsInstance by lazy {
    EncryptedDavDeviceBindings(platformSecureTextStorage())
}

/**
 * True when every initial-seed operation is confirmed, or superseded and
 * replaced by another initial-seed operation.
 */
internal fun davDeviceInitialSeedOperationsSettled(binding: DavDeviceBinding): Boolean {
    val seeds = binding.operations.filter { it.origin == DavDeviceOperationOrigin.INITIAL_SEED }
    // With no initial-seed operations, all returns true, so an empty binding counts as settled.
    return seeds.all { operation ->
        operation.state == DavDeviceOperationState.CONFIRMED ||
            (
                davDeviceContactSuperseded(binding, operation) &&
                    binding.operations.any { child ->
                        child.origin == DavDeviceOperationOrigin.INITIAL_SEED &&
                            child.contactReplacement()?.parentId == operation.id
                    }
                )
    }
}

fun defaultDavDeviceBindings(): EncryptedDavDeviceBindings = defaultDavDeviceBindingsInstance
