package de.teltedex.caldavmail.domain

import kotlin.text.Regex

/**
 * Manifests above 16 KiB are outside this limit.
 */
private const val ORIGINAL_CLOUD_MANIFEST_MAX_BYTES = 16 * 1024
internal val originalCloudId = Regex("[a-f0-9]{64}")
private const val ORIGINAL_CLOUD_MANIFEST = "calendar-original-cloud-manifest-v1"
