// Stands in for android.provider.CalendarContract (Android SDK, not available on the desktop JVM):
// only the Events column names the device calendar engine uses as map keys, with Android's values.
package android.provider;

public final class CalendarContract {
    private CalendarContract() {
    }

    public static final class Events {
        public static final String _ID = "_id";
        public static final String _SYNC_ID = "_sync_id";
        public static final String DIRTY = "dirty";
        public static final String DELETED = "deleted";
        public static final String HAS_ALARM = "hasAlarm";
        public static final String LAST_SYNCED = "lastSynced";
        public static final String ORIGINAL_ID = "original_id";
        public static final String ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
        public static final String SELF_ATTENDEE_STATUS = "selfAttendeeStatus";

        private Events() {
        }
    }
}
