package com.quadelin.kochbuch.data.store

import kotlinx.serialization.json.Json

/**
 * The one Json for stored files and the server's wire format: unknown keys are skipped, and
 * defaults and nulls are always written, so every field is present in what the app sends.
 */
val appJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
