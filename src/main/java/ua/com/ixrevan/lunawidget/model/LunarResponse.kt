/*
 * Top-level JSON payload that Gson parses: metadata plus the list of events.
 */
package ua.com.ixrevan.lunawidget.model

import com.google.gson.annotations.SerializedName

data class LunarResponse(
    @SerializedName("meta") val meta: Meta,
    @SerializedName("events") val events: List<LunarEvent>
)
