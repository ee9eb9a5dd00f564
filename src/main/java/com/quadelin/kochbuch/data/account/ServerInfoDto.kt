package com.quadelin.kochbuch.data.account

import kotlinx.serialization.Serializable

/** The server's name, version and optional APK metadata. */
@Serializable
data class ServerInfoDto(
    val name: String,
    val version: String,
    val apkAvailable: Boolean,
    val apkUrl: String? = null,
    val apkVersionName: String? = null,
    val apkVersionCode: Long? = null,
    val apkSize: Long? = null,
)
