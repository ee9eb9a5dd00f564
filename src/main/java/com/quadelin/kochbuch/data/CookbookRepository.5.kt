package com.quadelin.kochbuch.data

import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.RecipeRef
import kotlinx.coroutines.flow.MutableSharedFlow

class CookbookRepository(
    private val account: AccountRepository,
) {
    companion object {
        const val SHARED_COOKBOOK_ID = "srv:shared"
    }

    /**
     * With replay = 1, a late subscriber still receives the last changed cookbook id.
     */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 4, replay = 1)

    /**
     * Any failure while reading capabilities counts as "cannot delete".
     */
    suspend fun canDeleteRecipe(ref: RecipeRef): Boolean = try {
        capabilities(ref.cookbookId).canEdit
    } catch (_: Throwable) {
        false
    }

    /** Mitglieder eines geteilten Rezepts. */
    suspend fun recipeMembers(ref: RecipeRef): List<MemberDto> =
        account.api().recipeMembers(serverConfig(ref.cookbookId).remoteId, ref.recipeId)

    /** Teilt ein einzelnes Rezept mit einem Nutzer. */
    suspend fun shareRecipe(ref: RecipeRef, target: ShareTarget, role: String): MemberDto =
        account.api().shareRecipe(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            target,
            role,
        )

    /** Ändert die Rolle eines Mitglieds eines geteilten Rezepts. */
    suspend fun setRecipeRole(ref: RecipeRef, userId: String, role: String): MemberDto =
        account.api().setRecipeRole(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            userId,
            role,
        )

    /** Hebt die Freigabe eines Rezepts für einen Nutzer auf. */
    suspend fun unshareRecipe(ref: RecipeRef, userId: String) {
        // The server call runs first. If it throws, the cache is left as it was and nothing is
        // emitted.
        account.api().unshareRecipe(
            serverConfig(ref.cookbookId).remoteId,
            ref.recipeId,
            userId,
        )
        // Direkt aus dem Remote-Cache filtern (kein Server-Abruf im Zug),
        // dann beim Server neu laden und einmal melden.
        if (ref.cookbookId == SHARED_COOKBOOK_ID) {
            updateCache(SHARED_COOKBOOK_ID) { c ->
                c.copy(
                    summaries = c.summaries?.filterNot { it.id == ref.recipeId },
                    recipes = c.recipes - ref.recipeId,
                )
            }
            // A failed refresh must not fail an unshare the server already accepted. The filtered
            // cache stays, and the change is still emitted.
            runCatching { refreshServerCookbooks() }
            _changes.tryEmit(SHARED_COOKBOOK_ID)
        }
    }
}
