/*
 * Response metadata holding the year and timezone string, bound to JSON keys by Gson.
 */
package ua.com.ixrevan.lunawidget.model

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("year") val year: Int,
    @SerializedName("timezone") val timezone: String
)
