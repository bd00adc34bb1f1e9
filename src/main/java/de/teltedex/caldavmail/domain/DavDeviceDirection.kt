/*
 * Says which way changes flow between DAV and device: both, or one way.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceDirection { BOTH, DAV_TO_DEVICE, DEVICE_TO_DAV }
