/*
 * Wraps the Android calendar content provider for one activity: reading, inserting, updating and
 * deleting rows in CalendarContract.Events, listing calendars, and requesting calendar
 * permissions. Each public operation reports its result through an untyped callback. Inserts and
 * updates share buildEventValues, which checks the arguments and the write permission before
 * building the row. frequencyNames maps numeric frequency codes to RRULE names when writing and
 * back to codes in getEvent. registerPermissionLauncher must run before requestPermissions; the
 * stored permissionCallback receives the answer once the system dialog returns.
 */
package app.calendar

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.TimeZone

class CalendarEvents(private val activity: ComponentActivity) {

    /**
     * Holds the callback from the latest requestPermissions call; a second request made before the
     * first result arrives replaces it, and a null callback means the result is dropped.
     */
    var permissionCallback: ((Any?) -> Unit)? = null
    /**
     * If requestPermissions needs to launch the dialog before registerPermissionLauncher has run,
     * this access throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Codes 0..3 are the frequency values callers pass and receive; the names become "FREQ=<name>"
     * in a stored RRULE.
     */
    private val frequencyNames = mapOf(
        0 to "DAILY",
        1 to "WEEKLY",
        2 to "MONTHLY",
        3 to "YEARLY"
    )

    /**
     * Usage (in initialization, after creation of CalendarEvents):
     *   calendarEvents.registerPermissionLauncher()
     *
     * Usage (when requesting permissions):
     *   calendarEvents.requestPermissions { granted -> ... }
     */
    companion object {
        /**
         * Handles the result of a calendar permission request.
         * - If all permissions granted → callback(true)
         * - If rationale not needed and permission denied → (callback(false))
         * - If rationale needed → (callback(null)) e.g., deny
         */
        private fun handlePermissionResult(
            instance: CalendarEvents,
            permissions: Map<String, Boolean>
        ) {
            // The isNotEmpty check matters because all on an empty map returns true, so an empty
            // result would otherwise count as granted.
            val allGranted = permissions.isNotEmpty() && permissions.values.all { it }

            when {
                // All requested permissions granted
                allGranted -> instance.permissionCallback?.invoke(true)

                // If permission denied and rationale not shown → permanently denied → return false
                !instance.shouldShowPermissionRationale() -> 
                    instance.permissionCallback?.invoke(false)

                // Denied, but a rationale can still be shown
                else -> 
                    instance.permissionCallback?.invoke(null)
            }
        }
    }

    /**
     * Checked only after a denial, where false for both permissions is read as permanently denied.
     */
    private fun shouldShowPermissionRationale(): Boolean {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR) ||
               activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)
    }

    /**
     * Calls back true only if the provider deleted at least one row; a missing identifier, or an
     * id with no row, gives false.
     */
    fun deleteEvent(arguments: Map<String, Any?>, callback: (Any?) -> Unit) {
        if (arguments["identifier"] == null) {
            callback(false); return
        }

        val identifier = arguments["identifier"] as String
        val deleteUri = CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(identifier).build()
        val rowsDeleted = activity.contentResolver.delete(deleteUri, null, null)

        callback(rowsDeleted > 0)
    }

    /**
     * No null check here: the identifier must be a String, or the cast throws before any query.
     */
    fun getEvent(arguments: Map<String, Any?>, callback: (Any?) -> Unit) {
        val identifier = arguments["identifier"] as String
        val args = arrayOf(identifier)
        val uri = CalendarContract.Events.CONTENT_URI
        val projection = arrayOf(
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.RRULE
        )
        // Selects by _ID with a bound argument; if the provider returns a null cursor, the
        // callback is never called.
        activity.contentResolver.query(uri, projection, "${CalendarContract.Events._ID} = ?", args, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val title = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Events.TITLE))
                val descIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.DESCRIPTION)
                val description = if (cursor.isNull(descIndex)) null else cursor.getString(descIndex)
                // DTSTART is in milliseconds since the epoch, the same unit buildEventValues
                // writes from "date".
                val date = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.DTSTART))
                val calendarId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID))
                val rruleIndex = cursor.getColumnIndexOrThrow(CalendarContract.Events.RRULE)
                val rrule = if (cursor.isNull(rruleIndex)) null else cursor.getString(rruleIndex)
                // Takes the first map entry whose name appears anywhere in the RRULE text, e.g.
                // "FREQ=WEEKLY" gives 1; a rule naming none of the four gives null.
                val frequency = rrule?.let { s -> frequencyNames.entries.find { s.contains(it.value) }?.key }
                // Keys match the argument names accepted by insertEvent and updateEvent, except
                // that the description is read there from "notes".
                val result = mapOf(
                    "identifier" to identifier,
                    "title" to title,
                    "description" to description,
                    "date" to date,
                    "calendarId" to calendarId,
                    "frequency" to frequency
                )
                callback(result)
            } else {
                // No row with that id gives null.
                callback(null)
            }
        }
    }

    /**
     * Calls back false for a missing identifier, missing required fields or no write permission,
     * otherwise true only if a row changed.
     */
    fun updateEvent(arguments: Map<String, Any?>, callback: (Any?) -> Unit) {
        if (arguments["identifier"] == null) {
            callback(false); return
        }

        val identifier = arguments["identifier"] as String
        val values = buildEventValues(arguments) ?: run {
            callback(false); return
        }

        val updateUri = CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(identifier).build()
        // Only columns present in values change, so an absent "notes" or "frequency" leaves the
        // stored description or RRULE as it was.
        val rows = activity.contentResolver.update(updateUri, values, null, null)

        callback(rows > 0)
    }

    /**
     * Calls back the new event id as a String, the form getEvent, updateEvent and deleteEvent
     * take, or null on any failure.
     */
    fun insertEvent(arguments: Map<String, Any?>, callback: (Any?) -> Unit) {

        val values = buildEventValues(arguments) ?: run {
            callback(null)
            return
        }

        val uri = activity.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        if (uri != null) {
            // The id is the URI's last path segment, e.g. .../events/57 gives "57".
            val eventId = uri.lastPathSegment
            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId!!.toLong())
                // Zero minutes makes the alert fire at the event's start time.
                put(CalendarContract.Reminders.MINUTES, 0)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }

            // The event row already exists, so the caller gets its id even if the reminder insert throws.
            try {
                val reminderUri = activity.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
                println("Event created with ID: $eventId  and reminder uri: $reminderUri")

            } catch (e: Exception) {
                println("Failed to insert reminder")
                println(e.toString())
            }
            callback(eventId)

        } else {
            println("Failed to insert event")
            callback(null)
        }
    }

    /**
     * Returns null when title, date or calendarId is missing or write permission is absent.
     * Present values must have exact types: calendarId Int, date Long, frequency Int, so an Int
     * date such as 1700000000 throws on the cast.
     */
    private fun buildEventValues(arguments: Map<String, Any?>): ContentValues? {
        if (arguments["title"] == null || arguments["date"] == null || arguments["calendarId"] == null) {
            println("Missing required arguments"); return null
        }

        // Clearing DTEND keeps a stored end time from sitting alongside the DURATION set below.
        val isUpdate = arguments["identifier"] != null // With an identifier, DTEND is cleared
        val calendarId = arguments["calendarId"] as Int
        val title = arguments["title"] as String
        val startMillis = arguments["date"] as Long
        val frequency = arguments["frequency"] as Int?
        val description = arguments["notes"] as String?

        if (!hasWritePermission()) {
            println("Write permission not granted"); return null
        }

        return ContentValues().apply {
            put(CalendarContract.Events.DTSTART, startMillis)
            // An ISO 8601 duration of zero, so the event ends at its start.
            put(CalendarContract.Events.DURATION, "PT0S")
            if (isUpdate) putNull(CalendarContract.Events.DTEND)
            put(CalendarContract.Events.TITLE, title)
            description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.HAS_ALARM, 1)
            put(CalendarContract.Events.ALL_DAY, 0)
            // The device's time zone at the moment of the call is stored with the event.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // Codes outside 0..3 add no RRULE at all.
            frequency?.let { frequencyNames[it]?.let { name -> put(CalendarContract.Events.RRULE, "FREQ=$name") } }
        }
    }

    /**
     * Calls back a list of maps with a Long "id" and a String "name"; a null cursor means no
     * callback at all.
     */
    fun listCalendars(callback: (Any?) -> Unit) {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        )
        val uri = CalendarContract.Calendars.CONTENT_URI
        val cursor = activity.contentResolver.query(uri, projection, null, null, null)
        print("Cursor count: ${cursor?.count}")
        cursor?.use {
            val calendars = mutableListOf<Map<String, Any>>()
            while (it.moveToNext()) {
                // Indices 0 and 1 follow the projection order: _ID, then display name.
                val id = it.getLong(0)
                val name = it.getString(1)
                println("Calendar ID: $id, Calendar Name: $name")
                calendars.add(mapOf("id" to id, "name" to name))
            }
            callback(calendars)
        }
    }


    /**
     * Calls back true at once when both permissions are already held; otherwise the answer comes
     * later from handlePermissionResult as true, false or null.
     */
    fun requestPermissions(callback: (Any?) -> Unit) {
        permissionCallback = callback
        val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

        if (permissions.any {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }) {
            permissionLauncher.launch(permissions)
        } else {
            // already granted
            callback(true)
        }
    }

    /**
     * Only WRITE_CALENDAR is checked, and buildEventValues uses this check to block inserts and
     * updates.
     */
    fun hasWritePermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
    }


    /**
     * AndroidX requires this registration before the activity reaches STARTED, so it belongs in
     * early setup, ahead of any requestPermissions call.
     */
    fun registerPermissionLauncher() {
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // When permission result comes in, delegate to the companion handler
            handlePermissionResult(this, permissions)
        }
    }
}
