package com.quadelin.kochbuch.data.store

import kotlinx.serialization.Serializable

/**
 * App preferences.
 * Defaults: grid view, name sort, seeded=false, developer options off,
 * production server.
 */
@Serializable data class Settings(
    val listMode: ListMode = ListMode.GRID,
    val sortOrder: SortOrder = SortOrder.NAME,
    /** Sample content created. */
    val seeded: Boolean = false,
    /** Developer options — enables the server choice for login. */
    val developerOptions: Boolean = false,
    val server: ServerChoice = ServerChoice.PROD,
    /** Free-form URL used when server == CUSTOM. */
    val customServer: String = "",
) {
    /** The login server; production unless developer options select another one. */
    val loginServer: String
        get() = if (!developerOptions) "https://app.example" else when (server) {
            // Same address as when developer options are off.
            ServerChoice.PROD -> "https://app.example"
            ServerChoice.TEST -> "https://test.app.example"
            // Surrounding whitespace is dropped, and a blank custom URL falls back to production,
            // so login always gets a non-empty address.
            ServerChoice.CUSTOM -> customServer.trim().ifBlank { "https://app.example" }
        }
}
