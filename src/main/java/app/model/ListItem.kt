/*
 * Serializable list entry whose JSON uses snake_case keys, with both timestamps passed through
 * InstantSerializer and a client-only sync flag left out of serialization.
 */
package app.model

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Because synced is a constructor property, data-class equality and copy() include it, so
 * otherwise identical items with different sync states are unequal.
 */
@Serializable
@SerialName("ly.listize.models.ListItem")
data class ListItem(
        val id: String,
        @SerialName("owner_id")
        var ownerId: String,
        @SerialName("list_id")
        var listId: String,
        val name: String,
        @SerialName("category_id")
        val categoryId: String?,
        @SerialName("category_name")
        val categoryName: String? = null,
        val quantity: Double?,
        val unit: String?,
        val note: String?,
        @SerialName("created_at")
        @Serializable(InstantSerializer::class)
        val createdAt: Instant,

        @SerialName("updated_at")
        @Serializable(InstantSerializer::class)
        val updatedAt: Instant,

        var order: Double,
        var checked: Boolean,
        val deleted: Boolean?,
        val priority: Int?,
        @SerialName("custom_category")
        val customCategory: String?,
        // Client property, never serialized
        @Transient
        var synced: Boolean = false) {

    fun unitOrDefault(): String {
        // A null, empty or whitespace-only unit such as "  " yields "x", while "kg" is returned as
        // is.
        return if (unit.isNullOrBlank()) {
            "x"
        } else {
            // This compiles as String because unit is a val and isNullOrBlank's contract
            // smart-casts it to non-null here.
            unit
        }
    }
}
