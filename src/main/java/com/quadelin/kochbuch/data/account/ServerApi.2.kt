package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.source.HttpJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Every path is built as "$api/...", so a trailing slash on api would put "//" into each URL.
 */
class ServerApi(
    private val api: String,
    private val http: HttpJson,
) {
    companion object {
        /**
         * Fully qualified so the call reaches the package-level function. An unqualified
         * normalizeUrl here would resolve to this member and recurse forever.
         */
        fun normalizeUrl(url: String): String =
            com.quadelin.kochbuch.data.source.normalizeUrl(url)
    }

    suspend fun rejectFriendRequest(id: String) {
        // Posts an empty JSON object rather than no body.
        http.post("$api/friends/requests/$id/reject", obj {})
    }

    suspend fun cancelFriendRequest(id: String) { http.delete("$api/friends/requests/$id") }

    // ---- friend groups --------------------------------------------------------------

    suspend fun friendGroups(): List<FriendGroupDto> =
        decode(ListSerializer(FriendGroupDto.serializer()), http.get("$api/friend-groups"))

    suspend fun createFriendGroup(name: String, description: String): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.post("$api/friend-groups", obj {
            put("name", name)
            put("description", description)
        }))

    suspend fun updateFriendGroup(id: String, name: String, description: String): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.patch("$api/friend-groups/$id", obj {
            put("name", name)
            put("description", description)
        }))

    suspend fun deleteFriendGroup(id: String) { http.delete("$api/friend-groups/$id") }

    suspend fun leaveFriendGroup(id: String) { http.post("$api/friend-groups/$id/leave", obj {}) }

    suspend fun setFriendGroupMembers(id: String, userIds: List<String>): FriendGroupDto =
        decode(FriendGroupDto.serializer(), http.put("$api/friend-groups/$id/members", obj {
            // The whole id list goes out as one JSON string array. An empty list is sent as []
            // rather than leaving the field out.
            put("userIds", JsonArray(userIds.map { JsonPrimitive(it) }))
        }))

    /**
     * Unlike setFriendGroupMembers, the response is not decoded, so the caller gets nothing back.
     */
    suspend fun setFriendGroups(userId: String, groupIds: List<String>) {
        http.put("$api/friends/$userId/groups", obj {
            put("groupIds", JsonArray(groupIds.map { JsonPrimitive(it) }))
        })
    }

    // ---- invites --------------------------------------------------------------------

    suspend fun invite(email: String): InviteDto =
        decode(InviteDto.serializer(), http.post("$api/invites", obj { put("email", email) }))

    suspend fun invites(): List<InviteDto> =
        decode(ListSerializer(InviteDto.serializer()), http.get("$api/invites"))

    suspend fun revokeInvite(id: String) { http.delete("$api/invites/$id") }

    // ---- cookbooks ------------------------------------------------------------------

    suspend fun cookbooks(): List<CookbookDto> =
        decode(ListSerializer(CookbookDto.serializer()), http.get("$api/cookbooks"))

}
