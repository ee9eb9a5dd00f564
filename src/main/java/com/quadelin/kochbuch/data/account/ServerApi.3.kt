package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.model.RecipeSummary
import com.quadelin.kochbuch.data.source.HttpJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put

/**
 * Maps cookbook, member and recipe endpoints onto [http]; ids, names and roles go into paths and
 * bodies as given, without checks here.
 */
class ServerApi(
    base: String,
    private val http: HttpJson,
) {
    /**
     * Normalized once at construction, so every request path is built from the same base.
     */
    private val api = normalizeUrl(base)

    // ── cookbooks ──────────────────────────────────────────────────────────
    suspend fun createCookbook(name: String): CookbookDto =
        decode(CookbookDto.serializer(), http.post("$api/cookbooks", obj { put("name", name) }))

    suspend fun renameCookbook(id: String, name: String): CookbookDto =
        decode(CookbookDto.serializer(), http.patch("$api/cookbooks/$id", obj { put("name", name) }))

    /**
     * Nothing is decoded; the call returns once [http] completes the delete.
     */
    suspend fun deleteCookbook(id: String) {
        http.delete("$api/cookbooks/$id")
    }

    suspend fun cookbookMembers(id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/cookbooks/$id/members"))

    suspend fun shareCookbook(id: String, target: ShareTarget, role: String): MemberDto =
        decode(MemberDto.serializer(), http.post("$api/cookbooks/$id/members", target.body(role)))

    suspend fun setCookbookRole(id: String, userId: String, role: String): MemberDto =
        decode(MemberDto.serializer(), http.patch("$api/cookbooks/$id/members/$userId", obj { put("role", role) }))

    suspend fun unshareCookbook(id: String, userId: String) {
        http.delete("$api/cookbooks/$id/members/$userId")
    }

    // ── recipes ────────────────────────────────────────────────────────────
    suspend fun recipes(cookbookId: String): List<RecipeSummary> =
        decode(ListSerializer(RecipeSummary.serializer()), http.get("$api/cookbooks/$cookbookId/recipes"))

    /** [recipes] reporting download progress through [onBytes]. */
    suspend fun recipes(cookbookId: String, onBytes: (Long, Long?) -> Unit): List<RecipeSummary> =
        decode(ListSerializer(RecipeSummary.serializer()), http.get("$api/cookbooks/$cookbookId/recipes", onBytes))

    /**
     * Fetches the full [Recipe] for one id, where [recipes] lists only summaries.
     */
    suspend fun recipe(cookbookId: String, id: String): Recipe =
        decode(Recipe.serializer(), http.get("$api/cookbooks/$cookbookId/recipes/$id"))

    companion object {
        // Lets callers without an instance normalize a base the same way [api] was.
        fun normalizeUrl(url: String): String = com.quadelin.kochbuch.data.source.normalizeUrl(url)
    }
}
