package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

/** A zone is confirmed once the user chose it and it was stored readably. */
val UserTimeZoneSetting.isConfirmed: Boolean
    get() = confirmed && !unreadable && id.isNotBlank()

/**
 * The zone id planning times are read in: the confirmed user time zone, or blank (this device's
 * zone) until one is confirmed. Updated whenever the stored setting is reloaded.
 */
val userPlanningTimeZoneId = MutableStateFlow("")

/**
 * Stores [id] as the confirmed user time zone. Returns false, storing nothing, when the stored
 * setting is no longer [setting] (changed elsewhere meanwhile).
 */
suspend fun confirmUserTimeZone(store: PreferencesStore, setting: UserTimeZoneSetting, id: String): Boolean {
    // An unreadable setting is never overwritten by a confirmation. This throws before the store
    // is read.
    check(!setting.unreadable) { "settings.user_time_zone_unreadable" }
    val current = store.load()
    // A setting changed elsewhere returns false without a write. saveIfUnchanged still refuses a
    // change that lands between this load and the save.
    if (current.userTimeZone != setting) return false
    return store.saveIfUnchanged(
        current,
        current.copy(userTimeZone = setting.copy(id = id.trim(), confirmed = true)),
    )
}
