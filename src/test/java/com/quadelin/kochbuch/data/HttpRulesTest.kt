/*
 * Starts a JDK HttpServer on a free loopback port that answers each path from a fixed table of
 * status and body. It then checks how HttpJson turns each answer into a JSON value or a
 * SourceException, and that an unreachable server gives a Network error carrying the URL. A second
 * test checks how normalizeUrl and Settings.loginServer form server addresses.
 */
package com.quadelin.kochbuch.data

import androidx.test.core.app.ApplicationProvider
import com.quadelin.kochbuch.KochbuchApplication
import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.source.SourceException
import com.quadelin.kochbuch.data.source.normalizeUrl
import com.quadelin.kochbuch.data.store.ServerChoice
import com.quadelin.kochbuch.data.store.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How server answers become results and errors, and how server addresses are formed. */
@RunWith(RobolectricTestRunner::class)
class HttpRulesTest {
    /**
     * Keyed by request path, so the server and the expected outcomes share the same keys.
     */
    private val replies = mapOf(
        "/401" to (401 to """{"detail":"Not authenticated"}"""),
        "/403" to (403 to """{"detail":"Viewers cannot change this"}"""),
        "/share" to (404 to """{"detail":"user_not_found"}"""),
        "/recipes/42" to (404 to """{"detail":"Not found"}"""),
        "/500" to (500 to """{"detail":{"message":"Database down"}}"""),
        "/502" to (502 to "Bad gateway"),
        "/html" to (200 to "<!DOCTYPE html>\n<html><body>Hello</body></html>"),
        "/empty" to (200 to ""),
    )
    /**
     * Port 0 lets the system choose a free port; the server starts as the field is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = replies.getValue(exchange.requestURI.path)
            // A length of -1 tells HttpServer there is no body, which is how the empty reply is
            // sent.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test fun statusCodesAndBodiesMapToSourceExceptions() = runBlocking {
        val http = HttpJson(ApplicationProvider.getApplicationContext<KochbuchApplication>().container.httpClient)
        val outcomes = replies.keys.associateWith { path ->
            runCatching { http.get(base + path) }.fold({ it.toString() }, { if (it is SourceException.Parse) "Parse" else "${it::class.simpleName}: ${it.message}" })
        }
        // The expected outcomes show the mapping. The "/recipes/42" path gives "Recipe 42 not
        // found", a nested detail.message becomes the message, a plain-text 502 body becomes the
        // message itself, and an empty 200 body becomes JsonNull.
        assertEquals(
            mapOf(
                "/401" to "Unauthorized: " + SourceException.Unauthorized().message,
                "/403" to "Forbidden: Viewers cannot change this",
                "/share" to "UserNotFound: " + SourceException.UserNotFound().message,
                "/recipes/42" to "NotFound: Recipe 42 not found",
                "/500" to "Server: Database down",
                "/502" to "Server: Bad gateway",
                "/html" to "Parse",
                "/empty" to JsonNull.toString(),
            ),
            outcomes,
        )
        server.stop(0)
        // With the server stopped, the same request fails to connect and yields a Network error
        // that keeps the requested URL.
        assertEquals(base + "/401", (runCatching { http.get("$base/401") }.exceptionOrNull() as SourceException.Network).url)
    }

    @Test fun serverAddresses() {
        // normalizeUrl trims spaces, adds https when no scheme is given, lowercases the scheme and
        // keeps the host's case. It drops a trailing slash unless trimSlash is false.
        assertEquals(
            listOf("https://Cloud.example.org", "http://127.0.0.1:8080", "https://example.org/a/"),
            listOf(normalizeUrl(" Cloud.example.org/ "), normalizeUrl("HTTP://127.0.0.1:8080/"), normalizeUrl("https://example.org/a/", trimSlash = false)),
        )
        val dev = Settings(developerOptions = true, server = ServerChoice.CUSTOM, customServer = " http://127.0.0.1:8080 ")
        // The custom address counts only with developer options and a non-blank value, and is
        // trimmed. Otherwise loginServer falls back to the default server, while the TEST choice
        // gives the test server.
        assertEquals(
            listOf("https://app.example", "http://127.0.0.1:8080", "https://app.example", "https://test.app.example"),
            listOf(dev.copy(developerOptions = false), dev, dev.copy(customServer = " "), dev.copy(server = ServerChoice.TEST)).map { it.loginServer },
        )
    }
}
