package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), registered only by
 * the runs and tests. It keeps the calendars, events and reminders tables in an in-memory SQLite
 * database; the table is the first segment of the URI, and update and delete act on the id at its end.
 */
open class CalendarProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT," +
                " dtstart INTEGER, dtend INTEGER, duration TEXT, rrule TEXT, hasAlarm INTEGER, allDay INTEGER, eventTimezone TEXT)")
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * This stub ignores the selection and matches only the URI's trailing id, whereas the device
     * provider applies the selection.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.update(table(uri), values, "_id = ?", arrayOf(uri.lastPathSegment))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete(table(uri), "_id = ?", arrayOf(uri.lastPathSegment))

    override fun getType(uri: Uri): String? = null
}
