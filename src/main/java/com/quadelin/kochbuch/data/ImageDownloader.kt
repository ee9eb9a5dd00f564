/*
 * Downloads a URL with the given headers into a uniquely named cache file and returns that file's
 * URI string, or null when the response is unsuccessful.
 */
package com.quadelin.kochbuch.data

import android.net.Uri
import java.io.File
import java.util.UUID
import okhttp3.Request

internal class ImageDownloader(
    private val url: String,
    private val repository: CookbookRepository,
    private val headers: Map<String, String>,
) {
    suspend operator fun invoke(): String? = try {
        val request = Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        repository.httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                null
            } else {
                // A random UUID gives each download its own file name, so earlier copies are not
                // overwritten.
                val outFile = File(repository.context.cacheDir, "copy-${UUID.randomUUID()}.jpg")
                resp.body?.byteStream()?.use { ins ->
                    outFile.outputStream().use { out -> ins.copyTo(out) }
                }
                Uri.fromFile(outFile).toString()
            }
        }
    } catch (e: Throwable) {
        // An exception from the request or the file copy also ends in null.
        null
    }
}
