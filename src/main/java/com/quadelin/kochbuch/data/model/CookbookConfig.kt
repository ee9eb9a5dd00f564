/*
 * Describes a cookbook as one of three serializable variants that share an id, a name and a fixed
 * type. Each variant's SerialName value is the tag that kotlinx.serialization writes and reads to
 * pick the class when decoding the sealed interface. The server variant works out permission and
 * sharing flags from its role string, its member count and its member list.
 */
package com.quadelin.kochbuch.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val SHARED_REMOTE_ID = "shared"

@Serializable
sealed interface CookbookConfig {
    val id: String
    val name: String
    val type: CookbookType

    @Serializable
    @SerialName("local")
    data class Local(
        override val id: String,
        override val name: String,
    ) : CookbookConfig {
        override val type: CookbookType get() = CookbookType.LOCAL
    }

    @Serializable
    @SerialName("nextcloud")
    data class Nextcloud(
        override val id: String,
        override val name: String,
        val serverUrl: String,
        val username: String,
    ) : CookbookConfig {
        override val type: CookbookType get() = CookbookType.NEXTCLOUD
    }

    @Serializable
    @SerialName("server")
    data class Server(
        override val id: String,
        override val name: String,
        val remoteId: String,
        val role: String,
        val ownerName: String,
        val memberCount: Int,
        val recipeCount: Int,
        val members: List<SharedMember> = emptyList(),
    ) : CookbookConfig {
        override val type: CookbookType get() = CookbookType.SERVER

        val isOwner: Boolean get() = role == "owner"
        /**
         * Any role other than "viewer" can edit, including roles this code never names.
         */
        val canEdit: Boolean get() = role != "viewer"
        val isSharedRecipes: Boolean get() = remoteId == "shared"
        /**
         * The owner alone gives a memberCount of 1, so the cookbook counts as shared only from 2
         * upward.
         */
        val isShared: Boolean get() = memberCount > 1
        val sharedWith: List<SharedMember> get() = members.filter { it.role != "owner" }
    }
}
