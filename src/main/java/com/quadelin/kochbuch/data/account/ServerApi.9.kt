package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.source.normalizeUrl as normalizeSourceUrl
import kotlinx.serialization.Serializable

class ServerApi {
    /**
     * Server and source URLs share one normaliser, so changing that function changes both.
     */
    companion object {
        /** Normalises a server URL with the shared URL formatting rules. */
        fun normalizeUrl(url: String): String = normalizeSourceUrl(url)
    }

    /**
     * plannedDate is nullable, so a menu can be sent without a date.
     */
    @Serializable
    private data class NewMenu(
        val name: String,
        val description: String,
        val plannedDate: String?,
        val persons: Int,
        val dishes: List<DishDto>,
    )

    @Serializable
    private data class SetGroup(val itemIds: List<String>, val group: String)
}
