// Stand-in for the app's own server (the "/api/v1" backend and its live WebSocket channels), written
// for exactly the calls this app makes (data/account/ServerApi*.kt, LiveSocket.kt). Everything is
// kept in memory; accounts are given at start, there is no sign-up and no mail.
package com.quadelin.kochbuch.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveMultipart
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

/**
 * [accounts] are "email:password:displayName". [start] binds a port (0 = free one) and returns it.
 * /info reports an APK when [apkUrl] is given.
 */
class AppServerStub(
    accounts: List<String>,
    private val apkUrl: String? = null,
    private val apkVersionName: String? = null,
    private val apkVersionCode: Long? = null,
    private val apkSize: Long? = null,
    private val name: String = "Kochbuch stand-in",
    private val version: String = "1.0",
) {
    private class Fail(val code: HttpStatusCode, val detail: String) : Exception(detail)
    private class Img(val mime: String, val bytes: ByteArray)
    private class User(val id: String, val email: String, val password: String, var displayName: String) {
        var username: String? = null
        val createdAt = now()
    }
    private class Member(var role: String, val addedAt: Long = now())
    private class Req(val id: String, val from: String, val to: String, val createdAt: Long = now())
    private class Group(val id: String, val ownerId: String, var name: String, var description: String) {
        val createdAt = now()
        val memberIds = mutableListOf<String>()
    }
    private class Invite(val id: String, val ownerId: String, val email: String) {
        val createdAt = now()
    }

    /** Anything with members; [keys] are the live channels that show it. */
    private abstract class Res(val id: String, var name: String, val ownerId: String) {
        val members = linkedMapOf(ownerId to Member("owner"))
        val createdAt = now()
        var updatedAt = createdAt
        abstract val keys: List<String>
        open fun audience(): Set<String> = members.keys.toSet()
    }
    private inner class Cookbook(id: String, name: String, ownerId: String) : Res(id, name, ownerId) {
        override val keys = listOf("cookbooks")
        fun recipes() = recipes.values.filter { it.book === this }
        override fun audience() = members.keys + recipes().flatMap { it.members.keys }
    }
    private class Recipe(id: String, val book: Res, var json: JsonObject) : Res(id, "", book.ownerId) {
        override val keys = listOf("cookbooks")
        override fun audience() = members.keys + book.audience()
    }
    private class Menu(id: String, name: String, ownerId: String) : Res(id, name, ownerId) {
        var description = ""
        var plannedDate: String? = null
        var persons = 0
        val dishes = mutableListOf<JsonObject>()
        override val keys = listOf("menus", "menu:$id")
    }
    private class SList(id: String, name: String, ownerId: String) : Res(id, name, ownerId) {
        val items = mutableListOf<Item>()
        val recipes = mutableListOf<JsonObject>()
        override val keys = listOf("lists", "list:$id")
    }

    @Serializable
    private data class Item(
        val id: String? = null,
        val name: String = "",
        val amount: Double? = null,
        val amountMax: Double? = null,
        val unit: String = "",
        val checked: Boolean = false,
        val recipes: List<String> = emptyList(),
        val group: String = "",
        val updatedAt: Long = 0,
    )

    private class Conn(val uid: String, val key: String, val out: Channel<String>)

    private val lock = Any()
    private var seq = 0
    private val users = linkedMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val invites = linkedMapOf<String, Invite>()
    private val friends = mutableMapOf<String, MutableMap<String, Long>>()
    private val requests = linkedMapOf<String, Req>()
    private val groups = linkedMapOf<String, Group>()
    private val cookbooks = linkedMapOf<String, Cookbook>()
    private val recipes = linkedMapOf<String, Recipe>()
    private val images = mutableMapOf<String, Img>()
    private val menus = linkedMapOf<String, Menu>()
    private val lists = linkedMapOf<String, SList>()
    private val conns = mutableListOf<Conn>()
    private var server: EmbeddedServer<*, *>? = null

    init {
        accounts.forEach { spec ->
            val (email, password, displayName) = spec.split(":", limit = 3)
            nid("u").let { users[it] = User(it, email, password, displayName) }
        }
    }

    fun start(port: Int = 0, host: String = "127.0.0.1"): Int {
        val s = embeddedServer(CIO, port = port, host = host) {
            install(WebSockets)
            routing { route("/api/v1") { routes() } }
        }
        s.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private inner class Ctx(val call: ApplicationCall, uid: String?, val body: JsonObject, val file: Img?) {
        val uid = uid.orEmpty()
        fun p(name: String) = call.parameters[name]!!
        fun s(key: String) = body[key]?.jsonPrimitive?.contentOrNull
        fun strings(key: String) = body[key]!!.jsonArray.map { it.jsonPrimitive.content }
    }

    private fun Route.api(method: HttpMethod, path: String, auth: Boolean = true, h: Ctx.() -> Any?) =
        route(path, method) { handle { serve(call, auth, h) } }

    private suspend fun serve(call: ApplicationCall, auth: Boolean, h: Ctx.() -> Any?) {
        val uid = userOf(call)
        if (auth && uid == null) {
            return call.respondText(o("detail" to "Not authenticated").toString(), ContentType.Application.Json, HttpStatusCode.Unauthorized)
        }
        var file: Img? = null
        var body = JsonObject(emptyMap())
        if (call.request.contentType().match(ContentType.MultiPart.FormData)) {
            call.receiveMultipart().forEachPart { part ->
                if (part is PartData.FileItem && part.name == "file") {
                    file = Img(part.contentType?.toString() ?: "image/jpeg", part.provider().toByteArray())
                }
                part.dispose()
            }
        } else {
            call.receiveText().takeIf { it.isNotBlank() }?.let { body = Json.parseToJsonElement(it).jsonObject }
        }
        val (code, out) = try {
            HttpStatusCode.OK to synchronized(lock) { Ctx(call, uid, body, file).h() }
        } catch (e: Fail) {
            e.code to o("detail" to e.detail)
        }
        when (out) {
            is JsonElement -> call.respondText(out.toString(), ContentType.Application.Json, code)
            is Img -> call.respondBytes(out.bytes, ContentType.parse(out.mime))
            else -> call.respond(HttpStatusCode.NoContent)
        }
    }

    private fun userOf(call: ApplicationCall): String? = synchronized(lock) {
        call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.let { tokens[it] }
    }

    private fun nid(prefix: String) = "$prefix${++seq}"
    private fun notFound(what: String): Nothing = throw Fail(HttpStatusCode.NotFound, "$what not found")
    private fun forbidden(why: String): Nothing = throw Fail(HttpStatusCode.Forbidden, why)

    /** Live channels: each connection gets this user's current view of [key]; "gone" once it is lost. */
    private fun snapshot(uid: String, key: String): JsonObject {
        val id = key.substringAfter(':')
        return when (key.substringBefore(':')) {
            "menus" -> o("type" to "menus", "menus" to menus.values.filter { uid in it.members }.map { menuJson(it, uid) })
            "menu" -> menus[id]?.takeIf { uid in it.members }?.let { o("type" to "menu", "menu" to menuJson(it, uid)) }
                ?: o("type" to "gone")
            "lists" -> o("type" to "lists", "lists" to lists.values.filter { uid in it.members }.map { listJson(it, uid, false) })
            "list" -> lists[id]?.takeIf { uid in it.members }?.let { o("type" to "list", "list" to listJson(it, uid, true)) }
                ?: o("type" to "gone")
            else -> o("type" to key)
        }
    }

    private fun push(uid: String, key: String) {
        val targets = conns.filter { it.uid == uid && it.key == key }
        if (targets.isNotEmpty()) snapshot(uid, key).toString().let { m -> targets.forEach { it.out.trySend(m) } }
    }

    /** Marks [r] changed and tells everyone who sees it now or saw it [before]. */
    private fun touch(r: Res, before: Set<String> = emptySet()) {
        r.updatedAt = now()
        if (r is Recipe) r.book.updatedAt = r.updatedAt
        (before + r.audience()).forEach { u -> r.keys.forEach { push(u, it) } }
    }

    private fun pushFriends(vararg uids: String) = uids.forEach { push(it, "friends") }

    private suspend fun DefaultWebSocketServerSession.live(key: String) {
        val uid = userOf(call) ?: return close(CloseReason(4401, "unauthorized"))
        val out = Channel<String>(Channel.UNLIMITED)
        val conn = Conn(uid, key, out)
        val id = key.substringAfter(':', "")
        val ok = synchronized(lock) {
            val r: Res? = if (key.startsWith("menu:")) menus[id] else if (key.startsWith("list:")) lists[id] else null
            (id.isEmpty() || r?.members?.containsKey(uid) == true).also {
                if (it) { conns += conn; push(uid, key) }
            }
        }
        if (!ok) return close(CloseReason(4404, "not found"))
        val reader = launch { try { for (f in incoming) Unit } finally { out.close() } }
        try {
            for (m in out) send(Frame.Text(m))
        } finally {
            synchronized(lock) { conns -= conn }
            reader.cancel()
        }
    }

    // ---- wire shapes (data/account/*Dto.kt) --------------------------------------------------

    private fun j(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Collection<*> -> JsonArray(v.map(::j))
        else -> error("not JSON: $v")
    }

    private fun o(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })

    private fun userJson(id: String) = users.getValue(id).let {
        o("id" to it.id, "displayName" to it.displayName, "email" to it.email, "username" to it.username,
            "createdAt" to it.createdAt, "isAdmin" to false)
    }

    private fun memberJson(uid: String, m: Member) = o("user" to userJson(uid), "role" to m.role, "addedAt" to m.addedAt)

    private fun membersJson(r: Res) = r.members.map { (u, m) -> memberJson(u, m) }

    private fun cookbookJson(b: Cookbook, uid: String) = o(
        "id" to b.id, "name" to b.name, "role" to b.members.getValue(uid).role, "owner" to userJson(b.ownerId),
        "memberCount" to b.members.size, "recipeCount" to b.recipes().size, "updatedAt" to b.updatedAt,
        "members" to membersJson(b),
    )

    private fun summaryJson(r: Recipe) = o(
        "id" to r.id, "name" to (r.json["name"] ?: ""), "imageUrl" to listOf("thumbnailUrl", "imageUrl").firstNotNullOfOrNull { (r.json[it] as? JsonPrimitive)?.contentOrNull },
        "category" to (r.json["category"] ?: ""), "keywords" to (r.json["keywords"] ?: emptyList<String>()),
        "totalTimeMinutes" to r.json["totalTimeMinutes"], "dateModified" to r.json["dateModified"],
    )

    private fun menuJson(m: Menu, uid: String) = o(
        "id" to m.id, "name" to m.name, "description" to m.description, "plannedDate" to m.plannedDate,
        "persons" to m.persons, "role" to m.members.getValue(uid).role, "owner" to userJson(m.ownerId),
        "memberCount" to m.members.size, "dishes" to m.dishes, "createdAt" to m.createdAt, "updatedAt" to m.updatedAt,
    )

    /** The index ([full] false) carries no items or recipes; a single list carries both. */
    private fun listJson(l: SList, uid: String, full: Boolean) = o(
        "id" to l.id, "name" to l.name, "role" to l.members.getValue(uid).role, "owner" to userJson(l.ownerId),
        "memberCount" to l.members.size, "itemCount" to l.items.size, "openCount" to l.items.count { !it.checked },
        "updatedAt" to l.updatedAt,
        "items" to if (full) l.items.map { wire.encodeToJsonElement(Item.serializer(), it) } else emptyList(),
        "recipes" to if (full) l.recipes else emptyList(),
    )

    private fun groupJson(g: Group) = o(
        "id" to g.id, "name" to g.name, "description" to g.description, "createdAt" to g.createdAt,
        "owner" to userJson(g.ownerId), "members" to g.memberIds.map(::userJson), "memberIds" to g.memberIds,
    )

    private fun inviteJson(i: Invite) = o(
        "id" to i.id, "email" to i.email, "createdAt" to i.createdAt, "expiresAt" to i.createdAt + WEEK,
        "usedAt" to null, "status" to "pending",
    )

    // ---- access ------------------------------------------------------------------------------

    /** [r] if [Ctx.uid] is a member (else 404); a viewer asking to [write] gets 403. */
    private fun <T : Res> Ctx.access(r: T?, write: Boolean = false): T {
        val role = r?.members?.get(uid)?.role ?: notFound("resource")
        if (write && role == "viewer") forbidden("Viewers cannot change this")
        return r
    }

    /** The recipe of {cid}/{rid}: through its cookbook, or through its own sharing when cid is "shared". */
    private fun Ctx.recipe(write: Boolean = false): Recipe {
        val r = recipes[p("rid")] ?: notFound("recipe")
        if (p("cid") == SHARED) access(r, write) else access(cookbooks[p("cid")]?.takeIf { r.book === it }, write)
        return r
    }

    private fun Ctx.target(): User =
        (body["userId"]?.let { users[s("userId")] } ?: s("email")?.let { e -> users.values.firstOrNull { it.email.equals(e, true) } })
            ?: throw Fail(HttpStatusCode.NotFound, "user_not_found")

    private fun Route.members(base: String, find: Ctx.(write: Boolean) -> Res) {
        api(HttpMethod.Get, "$base/members") { JsonArray(membersJson(find(false))) }
        api(HttpMethod.Post, "$base/members") {
            val r = find(true)
            val u = target()
            val m = r.members[u.id]?.takeIf { it.role == "owner" } ?: Member(s("role")!!).also { r.members[u.id] = it }
            touch(r)
            memberJson(u.id, m)
        }
        api(HttpMethod.Patch, "$base/members/{uid}") {
            val r = find(true)
            val m = r.members[p("uid")] ?: notFound("member")
            if (m.role == "owner") forbidden("The owner's role cannot change")
            m.role = s("role")!!
            touch(r)
            memberJson(p("uid"), m)
        }
        api(HttpMethod.Delete, "$base/members/{uid}") {
            val r = find(p("uid") != uid)
            if (p("uid") == r.ownerId) forbidden("The owner cannot be removed")
            val before = r.audience()
            r.members.remove(p("uid")) ?: notFound("member")
            touch(r, before)
        }
    }

    /** The owner deletes; anyone else leaves. */
    private fun Ctx.deleteOrLeave(r: Res, delete: () -> Unit) {
        val before = r.audience()
        if (r.ownerId == uid) delete() else r.members.remove(uid)
        touch(r, before)
    }

    private fun Ctx.newItems() = body["items"]!!.jsonArray.map {
        wire.decodeFromJsonElement(Item.serializer(), it).copy(id = nid("i"), updatedAt = now())
    }

    private fun Ctx.dishes() = body["dishes"]!!.jsonArray.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(nid("d")))) }

    private fun Ctx.stamp(json: JsonObject, id: String, extra: Map<String, JsonElement> = emptyMap()) =
        JsonObject(json + extra + mapOf("id" to JsonPrimitive(id), "dateModified" to JsonPrimitive(now())))

    private fun Ctx.listChange(write: Boolean = true, change: SList.() -> Unit): JsonObject {
        val l = access(lists[p("id")], write)
        l.change()
        touch(l)
        return listJson(l, uid, true)
    }

    // ---- routes ------------------------------------------------------------------------------

    private fun Route.routes() {
        val get = HttpMethod.Get
        val post = HttpMethod.Post
        val put = HttpMethod.Put
        val patch = HttpMethod.Patch
        val delete = HttpMethod.Delete

        webSocket("cookbooks/ws") { live("cookbooks") }
        webSocket("friends/ws") { live("friends") }
        webSocket("menus/ws") { live("menus") }
        webSocket("menus/{id}/ws") { live("menu:" + call.parameters["id"]) }
        webSocket("shopping-lists/ws") { live("lists") }
        webSocket("shopping-lists/{id}/ws") { live("list:" + call.parameters["id"]) }

        // account, session, info
        api(get, "info", auth = false) {
            o("name" to name, "version" to version, "apkAvailable" to (apkUrl != null), "apkUrl" to apkUrl,
                "apkVersionName" to apkVersionName, "apkVersionCode" to apkVersionCode, "apkSize" to apkSize)
        }
        api(post, "auth/login", auth = false) {
            val u = users.values.firstOrNull { it.email.equals(s("email")?.trim(), true) && it.password == s("password") }
                ?: throw Fail(HttpStatusCode.Unauthorized, "Invalid email or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = u.id
            o("token" to token, "user" to userJson(u.id))
        }
        api(post, "auth/password-reset", auth = false) { Unit }
        api(post, "auth/logout") { tokens.remove(call.request.headers[HttpHeaders.Authorization]!!.removePrefix("Bearer ")); Unit }
        api(get, "me") { userJson(uid) }
        api(patch, "me") {
            val me = users.getValue(uid)
            s("displayName")?.let { me.displayName = it }
            s("username")?.let { n ->
                if (users.values.any { it !== me && it.username == n }) throw Fail(HttpStatusCode.Conflict, "Username taken")
                me.username = n
            }
            userJson(uid)
        }

        // invites
        api(post, "invites") { Invite(nid("inv"), uid, s("email")!!.trim()).also { invites[it.id] = it }.let(::inviteJson) }
        api(get, "invites") { JsonArray(invites.values.filter { it.ownerId == uid }.map(::inviteJson)) }
        api(delete, "invites/{id}") { invites.remove(invites[p("id")]?.takeIf { it.ownerId == uid }?.id ?: notFound("invite")); Unit }

        // users and friends
        api(get, "users/search") {
            val q = call.request.queryParameters["q"].orEmpty().trim()
            JsonArray(users.values.filter { u ->
                u.id != uid && q.isNotEmpty() && listOfNotNull(u.displayName, u.email, u.username).any { it.contains(q, true) }
            }.map { u ->
                val status = when {
                    friends[uid]?.containsKey(u.id) == true -> "friend"
                    requests.values.any { it.from == uid && it.to == u.id } -> "outgoing"
                    requests.values.any { it.from == u.id && it.to == uid } -> "incoming"
                    else -> "none"
                }
                o("id" to u.id, "displayName" to u.displayName, "email" to u.email, "username" to u.username, "friendStatus" to status)
            })
        }
        api(get, "friends") {
            JsonArray(friends[uid].orEmpty().map { (f, since) ->
                o("user" to userJson(f), "since" to since,
                    "groupIds" to groups.values.filter { it.ownerId == uid && f in it.memberIds }.map { it.id })
            })
        }
        api(delete, "friends/{userId}") {
            val f = p("userId")
            friends[uid]?.remove(f) ?: notFound("friend")
            friends[f]?.remove(uid)
            groups.values.forEach { g -> if (g.ownerId == uid) g.memberIds -= f else if (g.ownerId == f) g.memberIds -= uid }
            pushFriends(uid, f)
        }
        api(put, "friends/{userId}/groups") {
            val f = p("userId")
            val ids = strings("groupIds")
            val touched = groups.values.filter { it.ownerId == uid }.flatMap { g ->
                g.memberIds.remove(f)
                if (g.id in ids) g.memberIds += f
                g.memberIds
            }
            pushFriends(uid, f, *touched.toTypedArray())
        }
        api(get, "friends/requests") {
            JsonArray(requests.values.filter { it.from == uid || it.to == uid }.map {
                val incoming = it.to == uid
                o("id" to it.id, "user" to userJson(if (incoming) it.from else it.to),
                    "direction" to if (incoming) "incoming" else "outgoing", "createdAt" to it.createdAt)
            })
        }
        api(post, "friends/requests") {
            val to = s("userId")?.takeIf { it in users } ?: throw Fail(HttpStatusCode.NotFound, "user_not_found")
            if (to == uid || friends[uid]?.containsKey(to) == true) throw Fail(HttpStatusCode.Conflict, "Already friends")
            if (requests.values.any { it.from == uid && it.to == to || it.from == to && it.to == uid }) {
                throw Fail(HttpStatusCode.Conflict, "Request pending")
            }
            Req(nid("fr"), uid, to).also { requests[it.id] = it }
            pushFriends(uid, to)
        }
        api(post, "friends/requests/{id}/accept") {
            val r = requests[p("id")]?.takeIf { it.to == uid } ?: notFound("request")
            requests.remove(r.id)
            val since = now()
            friends.getOrPut(r.from) { linkedMapOf() }[r.to] = since
            friends.getOrPut(r.to) { linkedMapOf() }[r.from] = since
            pushFriends(r.from, r.to)
        }
        api(post, "friends/requests/{id}/reject") {
            val r = requests[p("id")]?.takeIf { it.to == uid } ?: notFound("request")
            requests.remove(r.id)
            pushFriends(r.from, r.to)
        }
        api(delete, "friends/requests/{id}") {
            val r = requests[p("id")]?.takeIf { it.from == uid || it.to == uid } ?: notFound("request")
            requests.remove(r.id)
            pushFriends(r.from, r.to)
        }

        // friend groups
        fun Ctx.ownGroup(): Group = groups[p("id")]?.takeIf { it.ownerId == uid }
            ?: if (groups[p("id")]?.memberIds?.contains(uid) == true) forbidden("Only the owner can change this group") else notFound("group")
        fun Group.changed(before: List<String> = emptyList()) = pushFriends(ownerId, *(before + memberIds).toTypedArray())
        api(get, "friend-groups") { JsonArray(groups.values.filter { it.ownerId == uid || uid in it.memberIds }.map(::groupJson)) }
        api(post, "friend-groups") {
            Group(nid("g"), uid, s("name")!!, s("description").orEmpty()).also { groups[it.id] = it; it.changed() }.let(::groupJson)
        }
        api(patch, "friend-groups/{id}") {
            val g = ownGroup()
            s("name")?.let { g.name = it }
            s("description")?.let { g.description = it }
            g.changed()
            groupJson(g)
        }
        api(delete, "friend-groups/{id}") { val g = ownGroup(); groups.remove(g.id); g.changed() }
        api(post, "friend-groups/{id}/leave") {
            val g = groups[p("id")]?.takeIf { uid in it.memberIds } ?: notFound("group")
            val before = g.memberIds.toList()
            g.memberIds -= uid
            g.changed(before)
        }
        api(put, "friend-groups/{id}/members") {
            val g = ownGroup()
            val before = g.memberIds.toList()
            g.memberIds.clear()
            g.memberIds += strings("userIds").filter { it in users }.distinct()
            g.changed(before)
            groupJson(g)
        }

        // cookbooks
        api(get, "cookbooks") { JsonArray(cookbooks.values.filter { uid in it.members }.map { cookbookJson(it, uid) }) }
        api(get, "shared-recipes") {
            JsonArray(recipes.values.filter { it.members[uid]?.role.let { r -> r != null && r != "owner" } }.map {
                o("id" to it.id, "name" to (it.json["name"] ?: ""), "role" to it.members.getValue(uid).role,
                    "cookbookName" to it.book.name, "owner" to userJson(it.ownerId))
            })
        }
        api(post, "cookbooks") {
            Cookbook(nid("c"), s("name")!!, uid).also { cookbooks[it.id] = it; touch(it) }.let { cookbookJson(it, uid) }
        }
        api(patch, "cookbooks/{cid}") {
            val b = access(cookbooks[p("cid")], true)
            b.name = s("name")!!
            touch(b)
            cookbookJson(b, uid)
        }
        api(delete, "cookbooks/{cid}") {
            val b = access(cookbooks[p("cid")])
            deleteOrLeave(b) { b.recipes().forEach { recipes.remove(it.id); images.remove(it.id) }; cookbooks.remove(b.id) }
        }
        members("cookbooks/{cid}") { write -> access(cookbooks[p("cid")], write) }

        // recipes ({cid} may be "shared": the recipes shared with the caller one by one)
        api(get, "cookbooks/{cid}/recipes") {
            val list = if (p("cid") == SHARED) recipes.values.filter { it.members[uid]?.role.let { r -> r != null && r != "owner" } }
            else access(cookbooks[p("cid")]).recipes()
            JsonArray(list.map(::summaryJson))
        }
        api(get, "cookbooks/{cid}/recipes/{rid}") { recipe().json }
        api(post, "cookbooks/{cid}/recipes") {
            val b = access(cookbooks[p("cid")], true)
            val id = nid("r")
            Recipe(id, b, stamp(body, id)).also { recipes[id] = it; touch(it) }.json
        }
        api(put, "cookbooks/{cid}/recipes/{rid}") {
            val r = recipe(true)
            r.json = stamp(body, r.id)
            touch(r)
            r.json
        }
        api(put, "cookbooks/{cid}/recipes/{rid}/image") {
            val r = recipe(true)
            images[r.id] = file ?: throw Fail(HttpStatusCode.BadRequest, "No file")
            val url = JsonPrimitive("http://${call.request.headers[HttpHeaders.Host]}/api/v1/images/${r.id}?v=${nid("")}")
            r.json = stamp(r.json, r.id, mapOf("imageUrl" to url, "thumbnailUrl" to url))
            touch(r)
            r.json
        }
        api(get, "images/{id}") { images[p("id")] ?: notFound("image") }
        api(delete, "cookbooks/{cid}/recipes/{rid}") {
            val r = recipe(true)
            if (p("cid") == SHARED) forbidden("Only the cookbook can delete this recipe")
            val before = r.audience()
            recipes.remove(r.id)
            images.remove(r.id)
            touch(r, before)
        }
        members("cookbooks/{cid}/recipes/{rid}") { write -> recipe(write) }

        // menus
        api(get, "menus") { JsonArray(menus.values.filter { uid in it.members }.map { menuJson(it, uid) }) }
        api(get, "menus/{id}") { menuJson(access(menus[p("id")]), uid) }
        api(post, "menus") {
            val m = Menu(nid("m"), s("name")!!, uid)
            m.description = s("description").orEmpty()
            m.plannedDate = s("plannedDate")
            m.persons = body["persons"]?.jsonPrimitive?.int ?: 0
            m.dishes += dishes()
            menus[m.id] = m
            touch(m)
            menuJson(m, uid)
        }
        api(patch, "menus/{id}") {
            val m = access(menus[p("id")], true)
            s("name")?.let { m.name = it }
            s("description")?.let { m.description = it }
            if ("plannedDate" in body) m.plannedDate = s("plannedDate")
            body["persons"]?.let { m.persons = it.jsonPrimitive.int }
            touch(m)
            menuJson(m, uid)
        }
        api(delete, "menus/{id}") { val m = access(menus[p("id")]); deleteOrLeave(m) { menus.remove(m.id) } }
        api(post, "menus/{id}/dishes") { val m = access(menus[p("id")], true); m.dishes += dishes(); touch(m); menuJson(m, uid) }
        api(delete, "menus/{id}/dishes/{dishId}") {
            val m = access(menus[p("id")], true)
            if (!m.dishes.removeIf { it["id"]?.jsonPrimitive?.content == p("dishId") }) notFound("dish")
            touch(m)
            menuJson(m, uid)
        }
        members("menus/{id}") { write -> access(menus[p("id")], write) }

        // shopping lists
        api(get, "shopping-lists") { JsonArray(lists.values.filter { uid in it.members }.map { listJson(it, uid, false) }) }
        api(get, "shopping-lists/{id}") { listJson(access(lists[p("id")]), uid, true) }
        api(post, "shopping-lists") {
            val l = SList(nid("l"), s("name")!!, uid)
            l.items += newItems()
            lists[l.id] = l
            touch(l)
            listJson(l, uid, true)
        }
        api(patch, "shopping-lists/{id}") { listChange { name = s("name")!! } }
        api(post, "shopping-lists/{id}/copy") {
            val from = access(lists[p("id")])
            val l = SList(nid("l"), s("name")!!, uid)
            l.items += from.items.map { it.copy(id = nid("i"), updatedAt = now()) }
            l.recipes += from.recipes
            lists[l.id] = l
            touch(l)
            listJson(l, uid, true)
        }
        api(delete, "shopping-lists/{id}") { val l = access(lists[p("id")]); deleteOrLeave(l) { lists.remove(l.id) } }
        members("shopping-lists/{id}") { write -> access(lists[p("id")], write) }
        api(post, "shopping-lists/{id}/items") {
            listChange {
                items += newItems()
                (body["recipe"] as? JsonObject)?.let { r -> recipes.removeIf { it["ref"] == r["ref"] }; recipes += r }
            }
        }
        api(patch, "shopping-lists/{id}/items/{itemId}") {
            listChange {
                val i = items.indexOfFirst { it.id == p("itemId") }.takeIf { it >= 0 } ?: notFound("item")
                val patched = JsonObject(wire.encodeToJsonElement(Item.serializer(), items[i]).jsonObject + body)
                items[i] = wire.decodeFromJsonElement(Item.serializer(), patched).copy(updatedAt = now())
            }
        }
        api(delete, "shopping-lists/{id}/items/{itemId}") {
            listChange { if (!items.removeIf { it.id == p("itemId") }) notFound("item") }
        }
        api(post, "shopping-lists/{id}/items/group") {
            val ids = strings("itemIds").toSet()
            listChange { items.replaceAll { if (it.id in ids) it.copy(group = s("group")!!, updatedAt = now()) else it } }
        }
        api(post, "shopping-lists/{id}/groups/rename") {
            listChange { items.replaceAll { if (it.group == s("name")) it.copy(group = s("newName")!!, updatedAt = now()) else it } }
        }
        api(post, "shopping-lists/{id}/clear") {
            listChange {
                if (body["checkedOnly"]?.jsonPrimitive?.boolean == true) items.removeIf { it.checked }
                else { items.clear(); recipes.clear() }
            }
        }
        api(post, "shopping-lists/{id}/uncheck-all") {
            listChange { items.replaceAll { if (it.checked) it.copy(checked = false, updatedAt = now()) else it } }
        }
    }

    private companion object {
        const val SHARED = "shared"
        const val WEEK = 7 * 24 * 3600 * 1000L
        val wire = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun now() = System.currentTimeMillis()
    }
}

/**
 * Starts the stand-in alone: `PORT email:password:displayName... [--host=H] [--apk-url=U]
 * [--apk-version-name=N] [--apk-version-code=C] [--apk-size=BYTES]`.
 */
fun main(args: Array<String>) {
    val opt = args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=') }
    val stub = AppServerStub(
        args.drop(1).filterNot { it.startsWith("--") },
        opt["apk-url"], opt["apk-version-name"], opt["apk-version-code"]?.toLong(), opt["apk-size"]?.toLong(),
    )
    val port = stub.start(args[0].toInt(), opt["host"] ?: "127.0.0.1")
    println("App server stand-in on port $port")
    Thread.currentThread().join()
}
