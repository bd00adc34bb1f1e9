package de.teltedex.caldavmail.domain

/**
 * Purer Zustand der In-App-Erinnerungen: geparkte Erinnerungen bekommen eine
 * Wecker-Zeit (epoch ms) und warten statt zu klingeln, bis sie faellig ist.
 */
class NotesReminderSnooze {
    private val until = mutableMapOf<NotesReminderKey, Long>()

    /** Erinnerung `key` fuer genau eine gewaehlte Dauer [minutes] nach [now] parken. */
    fun postpone(key: NotesReminderKey, minutes: Int, now: Long) {
        require(minutes in calendarSnoozeMinutes)
        // Example: now 1000 with 5 minutes gives a wake time of 301000.
        until[key] = now + minutes * 60_000L
    }

    /**
     * Welche Erinnerung [now] faellig ist (kleinste Wecker-Zeit, Ties stabil
     * in der Reihenfolge von [entries]) und wann die naechste faellig wird.
     * Vom Nutzer quittierte [dismissed] werden uebersprungen.
     * Bereinigt auch hier Eintraege zu Erinnerungen, die nicht mehr existieren.
     */
    fun select(
        entries: List<NotesReminderEntry>,
        dismissed: Set<NotesReminderKey>,
        now: Long,
    ): Pair<NotesReminderEntry?, Long?> {
        // Drops postponements whose key no longer appears in entries, so the map cannot grow with
        // stale keys.
        until.keys.retainAll(entries.mapTo(HashSet()) { it.key })
        // Without a postponement, a reminder is due at its own stamp.
        fun whenDue(e: NotesReminderEntry) = until[e.key] ?: e.key.stamp
        // sortedBy is stable, so entries with equal due times stay in their input order.
        val live = entries.filter { it.key !in dismissed }.sortedBy(::whenDue)
        val due = live.firstOrNull { whenDue(it) <= now }
        // Returns the earliest future due time, or null when nothing is pending.
        val next = live.firstOrNull { whenDue(it) > now }?.let(::whenDue)
        return due to next
    }
}
