/*
 * Describes one lunar event that Gson reads from JSON, binding each property to its annotated key.
 */
package ua.com.ixrevan.lunawidget.model

import com.google.gson.annotations.SerializedName

/**
 * Only date and type are non-null; the other seven fields may be null.
 */
data class LunarEvent(
    @SerializedName("date") val date: String,
    @SerializedName("type") val type: String,
    @SerializedName("subtype") val subtype: String?,
    @SerializedName("time") val time: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("time_range") val timeRange: String?,
    @SerializedName("day_number") val dayNumber: Int?,
    @SerializedName("day_name") val dayName: String?,
    @SerializedName("description") val description: String?
)
