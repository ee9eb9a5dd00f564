/*
 * Fetches image bytes by URL scheme: local URIs through the content resolver, remote ones through
 * the repository's HTTP client with the given headers; exceptions, other schemes and empty bodies
 * all yield null.
 */
package com.quadelin.kochbuch.data

import android.net.Uri
import okhttp3.Request

/** Reads image bytes from a file://, content:// or http(s):// URL, returning null on failure. */
internal fun readImageBytes(url: String, repository: CookbookRepository, headers: Map<String, String>): ByteArray? = runCatching {
    when {
        url.startsWith("file://") || url.startsWith("content://") ->
            repository.context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
        url.startsWith("http") -> {
            val request = Request.Builder().url(url).apply {
                for ((k, v) in headers) header(k, v)
            }.build()
            // Non-2xx responses give null rather than an error body.
            repository.httpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }
        else -> null
    }
}.getOrNull()?.takeIf { it.isNotEmpty() }
