/*
 * Orders device mappings by entityKey via compareValues; a null key sorts first.
 */
package de.teltedex.caldavmail.domain

private class DavDeviceMappingEntityKeyComparator : Comparator<DavDeviceMapping> {
    override fun compare(a: DavDeviceMapping, b: DavDeviceMapping): Int = compareValues(a.entityKey, b.entityKey)
}
