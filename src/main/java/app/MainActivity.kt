package app

import androidx.activity.ComponentActivity
import app.calendar.CalendarEvents

/**
 * Runs and tests reach calendarEvents straight from the built activity.
 */
class MainActivity : ComponentActivity() {
    // Registered while the activity is being created, before it is started.
    val calendarEvents = CalendarEvents(this).apply { registerPermissionLauncher() }
}
