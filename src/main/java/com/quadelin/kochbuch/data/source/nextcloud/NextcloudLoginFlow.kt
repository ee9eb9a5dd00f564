package com.quadelin.kochbuch.data.source.nextcloud

import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.store.appJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Login against Nextcloud **Login Flow v2** — the server-side polling flow.
 * It yields an *app password* instead of the account password.
 *
 * Protocol:
 *  1. `POST {server}/index.php/login/v2` → `{ poll: { token, endpoint },
 *     login: <url> }`.
 *  2. The user opens `login` (a Nextcloud web page) and approves access.
 *  3. `POST <poll.endpoint>` with form field `token` returns 404 while
 *     pending and `{ server, loginName, appPassword }` afterwards.
 */
class NextcloudLoginFlow(
    private val client: OkHttpClient,
) {

    data class Started(
        val serverUrl: String,
        /** Open this in the system browser for the user to approve. */
        val loginUrl: String,
        val pollEndpoint: String,
        val pollToken: String,
    )

    data class Credentials(
        val serverUrl: String,
        val loginName: String,
        val appPassword: String,
    )

    /**
     * Step 1. Normalizes the entered server address and asks that server
     * for a poll token. Throws [SourceException] if the request fails or
     * the server doesn't answer with a Login Flow v2 response.
     */
    suspend fun start(serverUrl: String): Started = withContext(Dispatchers.IO) {
        val base = NextcloudRecipeSource.normalizeServerUrl(serverUrl)
        val url = "$base/index.php/login/v2"
        /**
         * Request.Builder.url rejects malformed addresses with IllegalArgumentException, reported
         * as a network error.
         */
        val request = try {
            Request.Builder()
                .url(url)
                .header("User-Agent", "Kochbuch+ (Android)")
                .post(ByteArray(0).toRequestBody(null))
                .build()
        } catch (e: IllegalArgumentException) {
            throw SourceException.Network(e, url)
        }
        val body = try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw SourceException.Server(
                        response.code,
                        "Login Flow not available (HTTP ${response.code}) – is this a Nextcloud server?",
                    )
                }
                // A missing body becomes "", which then fails decoding and surfaces as
                // SourceException.Parse.
                response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            throw SourceException.Network(e, url)
        }
        val dto = try {
            appJson.decodeFromString(StartResponse.serializer(), body)
        } catch (e: Throwable) {
            throw SourceException.Parse(e)
        }
        Started(base, dto.login, dto.poll.endpoint, dto.poll.token)
    }

    /**
     * Step 3. Polls every 2 s until the user approves in the browser or
     * 20 minutes have passed. Network errors during polling are ignored;
     * cancelling the calling coroutine stops the loop.
     */
    suspend fun awaitCredentials(flow: Started): Credentials {
        // 20 × 60 × 1000 = 1,200,000 ms, measured on the wall clock from the first call.
        val giveUpAt = System.currentTimeMillis() + 20 * 60 * 1000L
        while (System.currentTimeMillis() < giveUpAt) {
            poll(flow)?.let { return it }
            // The delay is where cancellation of the caller takes effect between attempts.
            delay(2_000)
        }
        // 408 is chosen here to signal the timeout; no server sent it.
        throw SourceException.Server(408, "The Nextcloud login wasn't completed in time – please try again.")
    }

    /** One poll attempt; null = still pending (404) or a network error. */
    private suspend fun poll(flow: Started): Credentials? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(flow.pollEndpoint)
            .header("User-Agent", "Kochbuch+ (Android)")
            .post(
                FormBody.Builder()
                    .add("token", flow.pollToken)
                    .build(),
            )
            .build()
        try {
            client.newCall(request).execute().use { response ->
                when {
                    // This check must come before isSuccessful: 404 is the normal "not yet
                    // approved" answer and maps to null so the loop keeps going.
                    response.code == 404 -> null // still waiting for approval
                    !response.isSuccessful -> throw SourceException.Server(response.code, null)
                    else -> {
                        val dto = appJson.decodeFromString(
                            PollResponse.serializer(),
                            response.body?.string().orEmpty(),
                        )
                        // The normalized base from start() is kept rather than dto.server, so the
                        // credentials point at the address the flow began on; server defaults to
                        // "" and is never read.
                        Credentials(flow.serverUrl, dto.loginName, dto.appPassword)
                    }
                }
            }
        } catch (_: IOException) {
            // Only IOExceptions are swallowed; a decoding failure of a 200 body propagates and
            // ends awaitCredentials.
            null // keep polling
        }
    }

    @Serializable
    private data class StartResponse(
        val poll: Poll,
        val login: String,
    )

    @Serializable
    private data class Poll(val token: String, val endpoint: String)

    @Serializable
    private data class PollResponse(
        val server: String = "",
        val loginName: String,
        val appPassword: String,
    )
}
