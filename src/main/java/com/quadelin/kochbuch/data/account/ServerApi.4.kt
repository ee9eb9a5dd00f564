package com.quadelin.kochbuch.data.account

import com.quadelin.kochbuch.data.model.Recipe
import com.quadelin.kochbuch.data.source.HttpJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.put

/**
 * Every request path is api followed by a fixed segment, with ids interpolated exactly as passed.
 */
class ServerApi(private val api: String, private val http: HttpJson) {

    companion object {
        // Delegates to the top-level helper in data.source with its default options.
        fun normalizeUrl(url: String): String =
            com.quadelin.kochbuch.data.source.normalizeUrl(url)
    }

    /**
     * The result is the recipe decoded from the server's reply to the upload, not a locally
     * patched copy.
     */
    suspend fun uploadImage(cookbookId: String, id: String, bytes: ByteArray, mime: String): Recipe =
        decode(Recipe.serializer(), http.putFile("$api/cookbooks/$cookbookId/recipes/$id/image", "file", "image", mime, bytes))

    suspend fun createRecipe(cookbookId: String, r: Recipe): Recipe =
        decode(Recipe.serializer(), http.post("$api/cookbooks/$cookbookId/recipes", encode(r)))

    suspend fun updateRecipe(cookbookId: String, r: Recipe): Recipe =
        decode(Recipe.serializer(), http.put("$api/cookbooks/$cookbookId/recipes/${r.id}", encode(r)))

    suspend fun deleteRecipe(cookbookId: String, id: String) {
        // Any response body is ignored. Only completion of the call matters here.
        http.delete("$api/cookbooks/$cookbookId/recipes/$id")
    }

    suspend fun recipeMembers(cookbookId: String, id: String): List<MemberDto> =
        decode(ListSerializer(MemberDto.serializer()), http.get("$api/cookbooks/$cookbookId/recipes/$id/members"))

    suspend fun shareRecipe(cookbookId: String, id: String, target: ShareTarget, role: String): MemberDto =
        decode(MemberDto.serializer(), http.post("$api/cookbooks/$cookbookId/recipes/$id/members", target.body(role)))

    suspend fun setRecipeRole(cookbookId: String, id: String, userId: String, role: String): MemberDto =
        decode(MemberDto.serializer(), http.patch("$api/cookbooks/$cookbookId/recipes/$id/members/$userId",
            obj { put("role", role) }))

    suspend fun unshareRecipe(cookbookId: String, id: String, userId: String) {
        http.delete("$api/cookbooks/$cookbookId/recipes/$id/members/$userId")
    }

    /**
     * Unlike the other calls, this one and shoppingLists are not scoped to a cookbook.
     */
    suspend fun sharedRecipes(): List<SharedRecipeDto> =
        decode(ListSerializer(SharedRecipeDto.serializer()), http.get("$api/shared-recipes"))

    suspend fun shoppingLists(): List<ShoppingListDto> =
        decode(ListSerializer(ShoppingListDto.serializer()), http.get("$api/shopping-lists"))

}
