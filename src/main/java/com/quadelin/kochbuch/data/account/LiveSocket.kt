package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.store.appJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * Reconnecting WebSocket supervisor. The handshake carries the session's `Authorization` header;
 * this class only supervises the connection lifecycle:
 *  - on open: flip the supplied [live] flag on and reset the backoff;
 *  - on a message: parse the JSON object and hand it to [onMessage]; returning `true` stops for good;
 *  - on close/failure: flip [live] off and reconnect after an exponential backoff (1s → 30s cap). A
 *    close with code 4401 or 4404 returns without reconnecting.
 *
 * Uses its own OkHttpClient derived from the given one (no read timeout, 25s ping interval).
 * Returns silently when there's no session.
 */
class LiveSocket(
    client: OkHttpClient,
    private val account: AccountRepository,
) {
    /**
     * A read timeout of 0 disables it, so a quiet socket stays open; the 25s pings detect dead
     * links instead.
     */
    private val ws = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(25, TimeUnit.SECONDS).build()

    /**
     * Connects to [url] with the caller's auth header, driving [live], and suspends until [onMessage]
     * asks to stop, the server closes with a terminal code, the session is gone or the coroutine is
     * no longer active. [onMessage] returns `true` to stop.
     */
    suspend fun run(
        url: (ServerApi) -> String,
        live: MutableStateFlow<Boolean>,
        onMessage: (JsonObject) -> Boolean,
    ) {
        var backoffMs = INITIAL_BACKOFF
        while (coroutineContext.isActive) {
            // Read again on every attempt so a reconnect uses the current session; signing out
            // ends the loop.
            val session = account.session.value ?: return
            val api = account.api(session)
            // Only the first completion counts, so a close or failure after a stop request is
            // ignored.
            val stop = CompletableDeferred<Boolean>()
            val socket = ws.newWebSocket(
                Request.Builder().url(url(api)).header("Authorization", api.authHeader ?: "").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        live.value = true
                        // A successful open means the next drop retries after 1s again.
                        backoffMs = INITIAL_BACKOFF
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Frames that are not a JSON object are dropped.
                        val obj = runCatching { appJson.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return
                        if (onMessage(obj)) stop.complete(true) // handler asked to stop for good
                    }
                    // Answers the server's close, so the handshake completes and onClosed sees its code.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        live.value = false
                        stop.complete(code == 4401 || code == 4404)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        live.value = false
                        stop.complete(false)
                    }
                },
            )
            // The finally also runs when the await is cancelled, so the socket is closed and live
            // cleared then too.
            val permanent = try {
                stop.await()
            } finally {
                socket.close(1000, null)
                live.value = false
            }
            if (permanent) return

            delay(backoffMs)
            // Waits grow 1s, 2s, 4s, 8s, 16s, then stay at 30s.
            backoffMs = minOf(backoffMs * 2, MAX_BACKOFF)
        }
    }

    private companion object {
        const val INITIAL_BACKOFF = 1_000L
        const val MAX_BACKOFF = 30_000L
    }
}
