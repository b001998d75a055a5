/*
 * Checks CalendarEvents through the activity that owns it, against an in-memory
 * CalendarProviderStub registered anew before each test, so every table starts empty and the first
 * row gets id 1. The answers helper collects each callback into a list, so a test sees both what
 * was answered and how often. Permissions are granted on the application shadow, and rows reads
 * stored data straight from the provider to compare with what CalendarEvents reports.
 */
package app.calendar

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.SQLException
import android.net.Uri
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CalendarProviderStub

@RunWith(RobolectricTestRunner::class)
class CalendarEventsTest {
    private lateinit var activity: MainActivity
    private lateinit var calendar: CalendarEvents
    /**
     * Shared input: calendarId is an Int here but is read back as the Long 2L, frequency 1 is
     * stored as the rule FREQ=WEEKLY, and notes comes back under the key description.
     */
    private val event = mapOf("title" to "Dentist", "date" to 1767261600000L, "calendarId" to 2,
        "notes" to "Bring the card", "frequency" to 1)

    @Before
    fun start() {
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, AUTHORITY)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        calendar = activity.calendarEvents
    }

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Everything the job passed to its callback. */
    private fun answers(job: ((Any?) -> Unit) -> Unit) = mutableListOf<Any?>().also { list -> job { list += it } }

    /** Requests the permissions and answers the dialog with these results; none is a cancelled request. */
    private fun answerDialog(vararg results: Int): List<Any?> {
        val answers = answers { calendar.requestPermissions(it) }
        val request = shadowOf(activity).lastRequestedPermission
        // onRequestPermissionsResult gets arrays of matching length, so with no results the asked
        // permissions are passed as an empty array too.
        val asked = if (results.isEmpty()) emptyArray() else request.requestedPermissions
        activity.onRequestPermissionsResult(request.requestCode, asked, results)
        // The list is returned after the result is delivered, so it holds whatever the callback
        // was given by then.
        return answers
    }

    /**
     * Reads every row of the table as strings in the given column order; a NULL column gives null,
     * use closes the cursor, and a null cursor fails at !!.
     */
    private fun rows(uri: Uri, vararg columns: String) = activity.contentResolver.query(uri, columns, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) columns.indices.map(it::getString) else null }.toList()
    }

    /**
     * single() fails unless the callback was called exactly once.
     */
    private fun insert(arguments: Map<String, Any?> = event) = answers { calendar.insertEvent(arguments, it) }.single()

    @Test
    fun requestPermissionsAnswersWhatTheUserChose() {
        assertEquals(listOf(true), answerDialog(PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(listOf(false), answerDialog(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals(listOf(false), answerDialog())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_CALENDAR, true)
        // A denied WRITE_CALENDAR whose rationale should be shown is expected to answer null
        // rather than false.
        assertEquals(listOf(null), answerDialog(PERMISSION_GRANTED, PERMISSION_DENIED))
    }

    @Test
    fun requestPermissionsAlreadyGrantedAnswersTrueWithoutDialog() {
        grant(READ_CALENDAR, WRITE_CALENDAR)
        assertEquals(listOf(true), answers { calendar.requestPermissions(it) })
        // No recorded request means the dialog was never shown.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun listCalendarsGivesIdAndName() {
        for (name in listOf("Personal", "Work")) {
            activity.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, name) })
        }
        // Ids come back as Long and follow insert order, 1 then 2, because the table starts empty.
        val expected = listOf(mapOf("id" to 1L, "name" to "Personal"), mapOf("id" to 2L, "name" to "Work"))
        assertEquals(listOf(expected), answers { calendar.listCalendars(it) })
    }

    @Test
    fun insertEventStoresTheEventAndItsReminder() {
        grant(WRITE_CALENDAR)
        assertEquals("1", insert())
        assertEquals(listOf(listOf("Dentist", "Bring the card", "1767261600000", "2", "FREQ=WEEKLY")),
            rows(Events.CONTENT_URI, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.CALENDAR_ID, Events.RRULE))
        assertEquals(listOf(listOf("1", "0", Reminders.METHOD_ALERT.toString())),
            rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD))
        // A new provider whose reminder insert throws; its new database gives the event id 1
        // again, and insertEvent is still expected to answer that id.
        Robolectric.setupContentProvider(NoReminders::class.java, AUTHORITY)
        assertEquals("1", insert())
    }

    @Test
    fun insertEventWithoutTitleOrWritePermissionInsertsNothing() {
        // No permission has been granted yet, so nothing is inserted and the answer is null.
        assertNull(insert())
        grant(WRITE_CALENDAR)
        assertNull(insert(event - "title"))
        assertEquals(emptyList<Any>(), rows(Events.CONTENT_URI, Events._ID))
    }

    @Test
    fun getEventReadsTheEventBack() {
        grant(WRITE_CALENDAR)
        val id = insert()
        val expected = mapOf("identifier" to id, "title" to "Dentist", "description" to "Bring the card",
            "date" to 1767261600000L, "calendarId" to 2L, "frequency" to 1)
        assertEquals(listOf(expected), answers { calendar.getEvent(mapOf("identifier" to id), it) })
        // An id with no row answers null.
        assertEquals(listOf(null), answers { calendar.getEvent(mapOf("identifier" to "99"), it) })
    }

    @Test
    fun frequencyOutsideTheFourStoresNoRule() {
        grant(WRITE_CALENDAR)
        val id = insert(event + ("frequency" to 4))
        // The rrule column is left NULL, which rows reports as null.
        assertEquals(listOf(listOf(null)), rows(Events.CONTENT_URI, Events.RRULE))
        val read = answers { calendar.getEvent(mapOf("identifier" to id), it) }.single() as Map<*, *>
        assertNull(read["frequency"])
    }

    @Test
    fun updateEventChangesTheEventThatExists() {
        grant(WRITE_CALENDAR)
        val id = insert()
        assertEquals(listOf(true), answers { calendar.updateEvent(event + mapOf("identifier" to id, "title" to "Moved"), it) })
        assertEquals(listOf(listOf("Moved")), rows(Events.CONTENT_URI, Events.TITLE))
        // An event without identifier, or with one that matches no row, answers false.
        assertEquals(listOf(false), answers { calendar.updateEvent(event, it) })
        assertEquals(listOf(false), answers { calendar.updateEvent(event + ("identifier" to "99"), it) })
    }

    @Test
    fun deleteEventRemovesTheEvent() {
        grant(WRITE_CALENDAR)
        val id = insert()
        assertEquals(listOf(true), answers { calendar.deleteEvent(mapOf("identifier" to id), it) })
        assertEquals(listOf(null), answers { calendar.getEvent(mapOf("identifier" to id), it) })
        // Same rule as update: a missing or unknown identifier answers false.
        assertEquals(listOf(false), answers { calendar.deleteEvent(emptyMap(), it) })
        assertEquals(listOf(false), answers { calendar.deleteEvent(mapOf("identifier" to "99"), it) })
    }
}

/** The provider stand-in with a reminder insert that fails after the event row is written. */
class NoReminders : CalendarProviderStub() {
    /**
     * Only reminder inserts fail; calendars and events go to the normal insert.
     */
    override fun insert(uri: Uri, values: ContentValues?) =
        if (uri == Reminders.CONTENT_URI) throw SQLException("no reminders") else super.insert(uri, values)
}
