package com.quadelin.kochbuch.data.model

/** The cookbook kinds: local, Nextcloud-synced, and server hosted. */
enum class CookbookType { LOCAL, NEXTCLOUD, SERVER }
