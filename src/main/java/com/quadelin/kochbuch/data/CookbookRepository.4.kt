package com.quadelin.kochbuch.data

import android.content.Context
import com.quadelin.kochbuch.data.account.AccountRepository
import com.quadelin.kochbuch.data.account.MemberDto
import com.quadelin.kochbuch.data.account.ShareTarget
import com.quadelin.kochbuch.data.model.CookbookConfig
import com.quadelin.kochbuch.data.model.RecipeRef
import com.quadelin.kochbuch.data.store.JsonFileStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer

class CookbookRepository(
    private val context: Context,
    private val account: AccountRepository,
) {
    private val serverStore = JsonFileStore(
        file = File(context.filesDir, "cookbooks-server.json"),
        serializer = ListSerializer(CookbookConfig.Server.serializer()),
        emptyValue = emptyList(),
    )

    // Role per recipe id for recipes shared individually with the user
    private val _sharedRecipeRoles = MutableStateFlow<Map<String, String>>(emptyMap())

    companion object

    suspend fun addServer(name: String): CookbookConfig.Server {
        val api = account.api()
        val dto = api.createCookbook(name.trim())
        // The config is stored locally only after the server has created the cookbook; if creation
        // throws, nothing is stored.
        return toConfig(dto).also { config ->
            serverStore.update { it + config }
        }
    }

    /** Mitglieder + Rollen eines Server-Kochbuchs. */
    suspend fun members(id: String): List<MemberDto> {
        val api = account.api()
        return api.cookbookMembers(serverConfig(id).remoteId)
    }

    /** Teilt das Kochbuch mit dem Ziel in der angegebenen Rolle. */
    suspend fun share(id: String, target: ShareTarget, role: String): MemberDto {
        val api = account.api()
        val member = api.shareCookbook(serverConfig(id).remoteId, target, role)
        // The share has already succeeded on the server, so a failed list refresh is swallowed and
        // the member is still returned.
        runCatching { refreshServerCookbooks() }
        return member
    }

    /** Ändert die Rolle eines Mitglieds. */
    suspend fun setRole(id: String, userId: String, role: String): MemberDto {
        val api = account.api()
        val member = api.setCookbookRole(serverConfig(id).remoteId, userId, role)
        // The role change has already been applied remotely, so a failed refresh is ignored here
        // too.
        runCatching { refreshServerCookbooks() }
        return member
    }

    /** Darf der Nutzer dieses Rezept bearbeiten? Wenn das Kochbuch es erlaubt
     *  ODER der Nutzer Editor dieses bestimmten — freigegebenen — Rezepts ist. */
    suspend fun canEditRecipe(ref: RecipeRef): Boolean {
        // A failing capability lookup counts as no edit right instead of throwing, so the
        // per-recipe role check below still gets a chance.
        if (runCatching { capabilities(ref.cookbookId).canEdit }.getOrDefault(false)) return true
        // Per-recipe roles apply only to the shared cookbook; any other cookbook without edit
        // capability stays read-only.
        if (ref.cookbookId != "srv:shared") return false
        return _sharedRecipeRoles.value[ref.recipeId] == "editor"
    }
}
