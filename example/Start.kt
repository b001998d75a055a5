/*
 * Runs one scripted session through MainActivity's CalendarEvents and prints every callback answer
 * instead of asserting on it. The order matters: CalendarProviderStub must be registered before
 * the activity is built, and the permissions must be granted before any write. The event id
 * captured from insertEvent then feeds the get, update and delete calls that follow.
 */
package app

import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CalendarProviderStub

/**
 * Starts MainActivity in Robolectric, the host, with the calendar provider stand-in, and does the
 * host's part: answers the permission dialog as the user would, then calls CalendarEvents.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calendar = activity.calendarEvents

        calendar.requestPermissions { println("requestPermissions: $it") }
        val request = shadowOf(activity).lastRequestedPermission
        // Granting on the application is what later permission checks see;
        // onRequestPermissionsResult only hands the dialog's answer to the activity.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // One PERMISSION_GRANTED per requested permission, so both arrays have the same length.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        for (name in listOf("Personal", "Work")) {
            activity.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI,
                ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name) })
        }
        calendar.listCalendars { println("\nlistCalendars: $it") }

        var id: Any? = null
        val event = mapOf("title" to "Dentist", "date" to 1767261600000L, "calendarId" to 2,
            "notes" to "Bring the card", "frequency" to 1)
        // id is read on the next line, so it only holds the event id if this callback has run by
        // the time insertEvent returns.
        calendar.insertEvent(event) { id = it; println("insertEvent: $it") }
        calendar.getEvent(mapOf("identifier" to id)) { println("getEvent: $it") }
        calendar.updateEvent(event + mapOf("identifier" to id, "title" to "Dentist, moved")) { println("updateEvent: $it") }
        calendar.getEvent(mapOf("identifier" to id)) { println("getEvent: $it") }
        calendar.deleteEvent(mapOf("identifier" to id)) { println("deleteEvent: $it") }
        calendar.getEvent(mapOf("identifier" to id)) { println("getEvent: $it") }
    }
}
