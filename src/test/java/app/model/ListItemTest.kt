/*
 * Checks ListItem's JSON form with kotlinx.serialization: keys are snake_case, instants go through
 * InstantSerializer as ISO text, and synced is not written, so the decoded item comes back with
 * synced false; it also checks unitOrDefault.
 */
package app.model

import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ListItemTest {
    private val item = ListItem("i1", "o1", "l1", "Milk", "c1", quantity = 2.0, unit = null, note = null,
        createdAt = Instant.parse("2024-05-01T10:20:30Z"), updatedAt = Instant.parse("2024-05-02T08:00:00Z"),
        order = 1.0, checked = false, deleted = null, priority = 3, customCategory = null, synced = true)

    @Test
    fun encodesSnakeCaseNamesAndIsoInstantsWithoutSynced() {
        val json = Json.encodeToString(item)
        for (key in listOf("owner_id", "list_id", "category_id", "created_at", "updated_at", "custom_category")) {
            assertTrue(key, json.contains("\"$key\":"))
        }
        assertTrue(json.contains("\"created_at\":\"2024-05-01T10:20:30Z\""))
        assertFalse(json.contains("synced"))
        // The round trip differs from item only in synced, which was true before encoding.
        assertEquals(item.copy(synced = false), Json.decodeFromString<ListItem>(json))
        val withOffset = json.replace("2024-05-01T10:20:30Z", "2024-05-01T10:20:30+00:00")
        // The +00:00 form decodes to the same instant as the Z form.
        assertEquals(item.copy(synced = false), Json.decodeFromString<ListItem>(withOffset))
    }

    @Test
    fun unitOrDefaultGivesXForNoUnit() {
        assertEquals("x", item.unitOrDefault())
        // A blank unit counts as no unit, the same as null.
        assertEquals("x", item.copy(unit = " ").unitOrDefault())
        assertEquals("kg", item.copy(unit = "kg").unitOrDefault())
    }
}
