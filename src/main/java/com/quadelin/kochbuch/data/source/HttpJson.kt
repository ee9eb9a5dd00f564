package com.quadelin.kochbuch.data.source

import com.quadelin.kochbuch.data.store.appJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource

/**
 * Thin JSON-over-HTTP helper (GET/POST/PUT/PATCH/DELETE + multipart PUT) that maps outcomes to
 * [SourceException]s. OkHttp blocks, so every call runs on the IO dispatcher.
 */
class HttpJson(
    private val client: OkHttpClient,
    private val headers: Map<String, String> = emptyMap(),
) {

    suspend fun get(url: String): JsonElement = execute(url, "GET", null)

    /**
     * GET that reports download progress while the body streams in. The body is read fully
     * (counting bytes) on the IO thread before being parsed, so the callback reflects the
     * response transfer.
     *
     * [onBytes] receives `(bytesRead, totalBytesOrNull)`; it fires once at 0 and again as data
     * arrives.
     */
    suspend fun get(url: String, onBytes: (bytesRead: Long, total: Long?) -> Unit): JsonElement =
        execute(url, "GET", null, onBytes)

    suspend fun post(url: String, body: JsonElement): JsonElement =
        execute(url, "POST", body.toBody())

    suspend fun put(url: String, body: JsonElement): JsonElement =
        execute(url, "PUT", body.toBody())

    suspend fun patch(url: String, body: JsonElement): JsonElement =
        execute(url, "PATCH", body.toBody())

    suspend fun delete(url: String): JsonElement = execute(url, "DELETE")

    suspend fun putFile(
        url: String,
        field: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): JsonElement {
        // The file goes in a single form-data part named [field] and typed with [mime].
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(field, fileName, bytes.toRequestBody(mime.toMediaType()))
            .build()
        return execute(url, "PUT", body)
    }

    /**
     * Encoded with appJson, so request bodies use the same JSON settings as parsed responses.
     */
    private fun JsonElement.toBody(): RequestBody =
        appJson.encodeToString(JsonElement.serializer(), this).toRequestBody(JSON)

    private suspend fun execute(
        url: String,
        method: String,
        body: RequestBody? = null,
        onBytes: ((bytesRead: Long, total: Long?) -> Unit)? = null,
    ): JsonElement = withContext(Dispatchers.IO) {
        // header() replaces any earlier value, so an entry in [headers] can override Accept.
        val request = Request.Builder()
            .url(url)
            .method(method, body)
            .header("Accept", "application/json")
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .build()
        // Both exception types become Network carrying the url. A failure in newCall/execute never
        // escapes as a raw IOException.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw SourceException.Network(e, url)
        } catch (e: IllegalArgumentException) {
            throw SourceException.Network(e, url)
        }
        // use closes the response on every path, including the throws below.
        response.use { resp ->
            val raw = resp.body?.let {
                if (onBytes == null) it.string() else readCounting(it, onBytes)
            }.orEmpty()
            when (resp.code) {
                401 -> throw SourceException.Unauthorized()
                403 -> throw SourceException.Forbidden(detail(raw))
                // Matched by body so an unrelated 404 stays a normal not-found.
                404 if "user_not_found" in raw -> throw SourceException.UserNotFound()
                // Carries only the last path segment of the url, typically the id.
                404 -> throw SourceException.NotFound(url.substringAfterLast('/'))
                else -> if (!resp.isSuccessful) {
                    throw SourceException.Server(resp.code, detail(raw))
                }
            }
            // A blank body, such as an empty success response, yields JsonNull rather than a Parse
            // error.
            if (raw.isBlank()) JsonNull else try {
                appJson.parseToJsonElement(raw)
            } catch (e: SerializationException) {
                throw SourceException.Parse(e)
            }
        }
    }

    /**
     * Read a response body to a String in small chunks, reporting `(bytesRead, total)` after each
     * chunk. [ResponseBody.string] exposes no incremental progress, so we pull the source
     * ourselves. [total] is null when the server omits a Content-Length.
     */
    private fun readCounting(
        body: ResponseBody,
        onBytes: (bytesRead: Long, total: Long?) -> Unit,
    ): String {
        // contentLength() is -1 when unknown. Zero is also reported as null.
        val total = body.contentLength().takeIf { it > 0 }
        val buffer = Buffer()
        val source: BufferedSource = body.source()
        var read = 0L
        onBytes(0L, total)
        while (true) {
            // Reads at most CHUNK_BYTES per call and returns -1 at end of stream.
            val n = source.read(buffer, CHUNK_BYTES)
            if (n < 0) break
            read += n
            onBytes(read, total)
        }
        // Decodes as UTF-8 whatever charset the response declares.
        return buffer.readUtf8()
    }

    /** Pull a human-readable message out of an error body (`{"detail": ...}` or `{"message": ...}`). */
    private fun detail(raw: String): String? = runCatching {
        // A string detail gives its content, an object detail gives its "message", and anything
        // else gives its JSON text. A non-object or unparseable body falls back to the raw body,
        // or null when blank.
        val obj = appJson.parseToJsonElement(raw) as? JsonObject ?: return@runCatching null
        val d = obj["detail"] ?: return@runCatching null
        (d as? JsonPrimitive)?.content
            ?: (d as? JsonObject)?.get("message")?.let { (it as? JsonPrimitive)?.content }
            ?: d.toString()
    }.getOrNull() ?: raw.takeIf { it.isNotBlank() }

    private companion object {
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * 16 * 1024 = 16384 bytes per read.
         */
        const val CHUNK_BYTES = 16 * 1024L
    }
}
