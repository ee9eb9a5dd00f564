package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.source.HttpJson
import com.quadelin.kochbuch.data.source.normalizeUrl
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class ServerApi(baseUrl: String, token: String?, val client: OkHttpClient) {
    val base = normalizeUrl(baseUrl)
    private val api = "$base/api/v1"
    val authHeader = token?.let { "Bearer $it" }
    /**
     * Headers are fixed here at construction. With a null token no Authorization header is sent at
     * all, and a changed token needs a new ServerApi.
     */
    private val http = HttpJson(client, authHeader?.let { mapOf("Authorization" to it) } ?: emptyMap())

    companion object {
        // Lets callers apply the same normalization as `base` without building an instance.
        fun normalizeUrl(url: String): String = url.normalizeUrl()
    }

    // Auth ------------------------------------------------------------------------------------

    suspend fun info(): ServerInfoDto = decode(
        ServerInfoDto.serializer(),
        http.get("$api/info"),
    )

    suspend fun login(email: String, password: String, device: String): LoginResponse = decode(
        LoginResponse.serializer(),
        http.post(
            "$api/auth/login",
            obj { put("email", email); put("password", password); put("device", device) },
        ),
    )

    /**
     * Any response body is discarded.
     */
    suspend fun requestPasswordReset(email: String) {
        http.post("$api/auth/password-reset", obj { put("email", email) })
    }

    /**
     * Sends an empty object as the body rather than no body.
     */
    suspend fun logout() { http.post("$api/auth/logout", obj {}) }

    // Profile & users -------------------------------------------------------------------------

    suspend fun me(): UserDto = decode(UserDto.serializer(), http.get("$api/me"))

    /**
     * Sends only `displayName`; `updateUsername` patches the same path with only `username`.
     */
    suspend fun updateName(name: String): UserDto = decode(
        UserDto.serializer(),
        http.patch("$api/me", obj { put("displayName", name) }),
    )

    suspend fun updateUsername(username: String): UserDto = decode(
        UserDto.serializer(),
        http.patch("$api/me", obj { put("username", username) }),
    )

    /**
     * The query goes through `enc` before it joins the URL, so its characters stay inside `q`.
     */
    suspend fun searchUsers(query: String): List<UserSearchDto> = decode(
        ListSerializer(UserSearchDto.serializer()),
        http.get("$api/users/search?q=${enc(query)}"),
    )

    // Friends ---------------------------------------------------------------------------------

    suspend fun friends(): List<FriendDto> = decode(
        ListSerializer(FriendDto.serializer()),
        http.get("$api/friends"),
    )

    suspend fun removeFriend(userId: String) { http.delete("$api/friends/$userId") }

    suspend fun friendRequests(): List<FriendRequestDto> = decode(
        ListSerializer(FriendRequestDto.serializer()),
        http.get("$api/friends/requests"),
    )

    suspend fun sendFriendRequest(userId: String) {
        http.post("$api/friends/requests", obj { put("userId", userId) })
    }

    suspend fun acceptFriendRequest(id: String) {
        http.post("$api/friends/requests/$id/accept", obj {})
    }

}
