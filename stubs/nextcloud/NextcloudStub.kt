// Stands in for a Nextcloud server with the Cookbook app: Login Flow v2 (index.php/login/v2) and the
// Cookbook REST API (index.php/apps/cookbook/api), recipes kept in memory as schema.org JSON. It also
// serves the recipe web pages of RecipePages.kt under /pages/ for the import.
// Run alone: main(args) = [loginName] [password] [port] (defaults: user, password, a free port).
package com.quadelin.kochbuch.stubs.nextcloud

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

class NextcloudStub(
    val loginName: String = "user",
    private val password: String = "password",
    private val port: Int = 0,
) {
    private var server: EmbeddedServer<*, *>? = null

    /** `http://127.0.0.1:<port>`, the address a user types into the app; set by [start]. */
    var baseUrl = ""
        private set

    /** Recipes by id ("1", "2", …), as the Cookbook app stores them (schema.org Recipe JSON). */
    val recipes = ConcurrentHashMap<String, JsonObject>()
    private val nextId = AtomicInteger(1)
    private val appPasswords = ConcurrentHashMap.newKeySet<String>()

    private class Flow(val loginToken: String) {
        @Volatile var appPassword: String? = null
    }
    private val flows = ConcurrentHashMap<String, Flow>() // by poll token

    private val http = OkHttpClient()

    fun start(): Int {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            routing {
                loginFlow()
                route("/index.php/apps/cookbook/api") { cookbook() }
                recipePages()
            }
        }.start(wait = false)
        server = s
        val p = runBlocking { s.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$p"
        return p
    }

    fun stop() {
        server?.stop(0, 1000)
        server = null
    }

    /** Adds a recipe as if created in the Nextcloud web UI; returns its id. */
    fun addRecipe(recipe: JsonObject): String = store(nextId.getAndIncrement().toString(), recipe)

    private fun Route.loginFlow() {
        post("/index.php/login/v2") {
            val flow = Flow(token())
            val pollToken = token()
            // Here flows stay in the map until a poll collects their app password and never
            // expire, while Nextcloud drops an unfinished login flow after a while.
            flows[pollToken] = flow
            call.json(buildJsonObject {
                putJsonObject("poll") {
                    put("token", pollToken)
                    put("endpoint", "$baseUrl/index.php/login/v2/poll")
                }
                put("login", "$baseUrl/index.php/login/v2/flow/${flow.loginToken}")
            })
        }
        // The browser page: the user is taken as logged in and granting access at once.
        get("/index.php/login/v2/flow/{token}") {
            val flow = flows.values.firstOrNull { it.loginToken == call.parameters["token"] }
                ?: return@get call.respondText("Login flow not found", status = HttpStatusCode.NotFound)
            flow.appPassword = flow.appPassword ?: token().also { appPasswords += it }
            call.respondText("<html><body>Account connected</body></html>", ContentType.Text.Html)
        }
        post("/index.php/login/v2/poll") {
            val pollToken = call.receiveParameters()["token"].orEmpty()
            val appPassword = flows[pollToken]?.appPassword
                ?: return@post call.json(JsonArray(emptyList()), HttpStatusCode.NotFound)
            flows.remove(pollToken)
            call.json(buildJsonObject {
                put("server", baseUrl)
                put("loginName", loginName)
                put("appPassword", appPassword)
            })
        }
    }

    private fun Route.cookbook() {
        api(HttpMethod.Get, "/version") {
            // This always answers with these fixed numbers, where a real server reports the
            // Cookbook version it has installed.
            call.json(Json.parseToJsonElement(
                """{"cookbook_version":[0,11,2],"api_version":{"epoch":0,"major":1,"minor":2}}""",
            ))
        }
        api(HttpMethod.Get, "/v1/recipes") {
            call.json(buildJsonArray {
                recipes.values.sortedBy { it.str("id")!!.toInt() }.forEach { r ->
                    add(buildJsonObject {
                        put("id", r.str("id"))
                        put("recipe_id", r.str("id")!!.toInt())
                        put("name", r.str("name"))
                        r["keywords"]?.let { put("keywords", it) }
                        put("recipeCategory", r.str("recipeCategory"))
                        put("dateCreated", r.str("dateCreated"))
                        put("dateModified", r.str("dateModified"))
                    })
                }
            })
        }
        api(HttpMethod.Get, "/v1/recipes/{id}") {
            val id = call.parameters["id"]!!
            recipes[id]?.let { call.json(it) } ?: call.json(JsonPrimitive(id), HttpStatusCode.NotFound)
        }
        // Create and update answer with the recipe id as a JSON number, as the Cookbook app does.
        api(HttpMethod.Post, "/v1/recipes") {
            val id = addRecipe(Json.parseToJsonElement(call.receiveText()) as JsonObject)
            call.json(JsonPrimitive(id.toInt()))
        }
        api(HttpMethod.Put, "/v1/recipes/{id}") {
            val id = store(call.parameters["id"]!!, Json.parseToJsonElement(call.receiveText()) as JsonObject)
            call.json(JsonPrimitive(id.toInt()))
        }
        api(HttpMethod.Delete, "/v1/recipes/{id}") {
            val id = call.parameters["id"]!!
            if (recipes.remove(id) != null) {
                call.json(JsonPrimitive("Recipe $id deleted successfully"))
            } else {
                call.json(JsonPrimitive("Recipe $id not found"), HttpStatusCode.BadGateway)
            }
        }
        // Any stored image is served as a generated PNG; none -> 406 like the app without SVG accepted.
        api(HttpMethod.Get, "/v1/recipes/{id}/image") {
            val r = recipes[call.parameters["id"]!!]
                ?: return@api call.json(msg("Recipe not found"), HttpStatusCode.NotFound)
            if (r.str("image").isNullOrBlank()) {
                call.json(msg("No image with the matching MIME type was found on the server."), HttpStatusCode.NotAcceptable)
            } else {
                call.respondBytes(stubPng(if (call.parameters["size"] == "full") 64 else 16), ContentType.Image.PNG)
            }
        }
        // Fetches the page, stores the first schema.org Recipe of its JSON-LD and answers with it.
        api(HttpMethod.Post, "/v1/import") {
            val url = (Json.parseToJsonElement(call.receiveText()) as? JsonObject)?.str("url")
                ?: return@api call.json(msg("Field \"url\" is required"), HttpStatusCode.BadRequest)
            val html = withContext(Dispatchers.IO) {
                runCatching {
                    http.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() }
                }.getOrNull()
            } ?: return@api call.json(msg("Could not download the page", "download"), HttpStatusCode.BadRequest)
            val recipe = ldJson.findAll(html)
                .mapNotNull { findRecipe(runCatching { Json.parseToJsonElement(it.groupValues[1]) }.getOrNull()) }
                .firstOrNull()
                ?: return@api call.json(msg("No recipe was found on the page", "parse"), HttpStatusCode.BadRequest)
            val id = addRecipe(if (recipe.str("url").isNullOrBlank()) JsonObject(recipe + ("url" to JsonPrimitive(url))) else recipe)
            call.json(recipes.getValue(id))
        }
    }

    /** A Cookbook API route; anything but Basic auth by [loginName] and its password or an app password gets 401. */
    private fun Route.api(method: HttpMethod, path: String, body: suspend RoutingContext.() -> Unit) {
        route(path, method) {
            handle {
                val (user, pass) = call.request.headers["Authorization"]
                    ?.takeIf { it.startsWith("Basic ") }
                    ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(6))) }.getOrNull() }
                    ?.split(':', limit = 2)?.takeIf { it.size == 2 }
                    ?: listOf("", "")
                // This stub knows only one user and checks only Basic auth, whereas Nextcloud also
                // accepts other logins, such as a browser session.
                if (user == loginName && (pass == password || pass in appPasswords)) {
                    body()
                } else {
                    call.json(buildJsonObject { put("message", "Current user is not logged in") }, HttpStatusCode.Unauthorized)
                }
            }
        }
    }

    /**
     * Saves [recipe] under [id] as received, with the id and the dates the Cookbook app sets and,
     * as it does, an image given as an array or ImageObject reduced to its URL string.
     */
    private fun store(id: String, recipe: JsonObject): String {
        val now = ZonedDateTime.now(ZoneOffset.UTC).format(isoDate)
        val image = recipe["image"]?.let { mapOf("image" to JsonPrimitive(imageUrl(it).orEmpty())) }.orEmpty()
        recipes[id] = JsonObject(recipe + image + mapOf(
            "id" to JsonPrimitive(id),
            "dateCreated" to JsonPrimitive(recipes[id]?.str("dateCreated") ?: recipe.str("dateCreated") ?: now),
            "dateModified" to JsonPrimitive(now),
        ))
        return id
    }

    private fun imageUrl(e: JsonElement?): String? = when (e) {
        is JsonPrimitive -> e.contentOrNull
        is JsonArray -> e.firstNotNullOfOrNull { imageUrl(it) }
        is JsonObject -> e.str("url") ?: e.str("contentUrl")
        else -> null
    }

    private fun findRecipe(e: JsonElement?): JsonObject? = when (e) {
        is JsonArray -> e.firstNotNullOfOrNull { findRecipe(it) }
        is JsonObject -> if (isRecipe(e["@type"])) e else findRecipe(e["@graph"]) ?: findRecipe(e["mainEntity"])
        else -> null
    }

    private fun isRecipe(t: JsonElement?): Boolean =
        (t as? JsonPrimitive)?.contentOrNull == "Recipe" || (t as? JsonArray)?.any { isRecipe(it) } == true

    private fun msg(text: String, step: String? = null) = buildJsonObject {
        put("msg", text)
        step?.let { put("step", it) }
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")

    private companion object {
        val isoDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")
        val ldJson = Regex(
            """<script[^>]*type\s*=\s*["']application/ld\+json["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
    }
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

private suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

fun main(args: Array<String>) {
    val stub = NextcloudStub(args.getOrElse(0) { "user" }, args.getOrElse(1) { "password" }, args.getOrNull(2)?.toInt() ?: 0)
    stub.start()
    println("Nextcloud stand-in at ${stub.baseUrl} (login ${stub.loginName}); pages: ${stub.baseUrl}/pages/recipe.html, /pages/plain.html")
    Thread.currentThread().join()
}
