package de.teltedex.caldavmail.domain

import java.time.ZoneId

/** Returns the device zone id only if it resolves as a contact time zone; otherwise null. */
fun detectedUserTimeZoneId(): String? = runCatching {
    // Any failure reading or checking the system zone yields null, so callers never see an
    // exception here.
    val id = ZoneId.systemDefault().id
    // The zone is checked against the current instant, so an id accepted now may be refused later.
    id.takeIf { contactTimeZone(it, "en", currentMorgaEpochMillis()) != null }
}.getOrNull()

/** Confirmed setting wins; unresolved setup uses this device's current zone until confirmation. */
fun userPlanningZone(setting: UserTimeZoneSetting): ZoneId =
    if (setting.isConfirmed) runCatching { ZoneId.of(setting.id) }
        .getOrElse { ZoneId.systemDefault() }
    else ZoneId.systemDefault()
