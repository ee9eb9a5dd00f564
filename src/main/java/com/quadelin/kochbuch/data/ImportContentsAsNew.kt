/*
 * Creates a new local or server cookbook from archive contents, imports its recipes into it, and
 * returns the config with the import result.
 */
package com.quadelin.kochbuch.data

import android.net.Uri
import com.quadelin.kochbuch.R
import com.quadelin.kochbuch.data.exchange.CookbookArchive
import com.quadelin.kochbuch.data.model.CookbookConfig
import kotlin.Pair

internal suspend fun CookbookRepository.importContentsAsNew(
	name: String?,
	source: Uri,
	online: Boolean,
	onProgress: ((current: Int, total: Int) -> Unit),
	contents: CookbookArchive.Contents
): Pair<CookbookConfig, CookbookRepository.ImportResult> {
	// An archive without recipes is rejected before any cookbook is created, so no empty book is
	// left behind.
	if (contents.recipes.isEmpty()) throw CookbookArchive.UnsupportedFile()
	// Name falls back in order: the non-blank argument, the archive name, the file name before its
	// last dot, then the default string.
	val bookName = name?.takeIf { it.isNotBlank() }
		?: contents.name
		?: fileName(source)?.substringBeforeLast('.')
		?: context.getString(R.string.default_name_local)
	val cfg = if (online) addServer(bookName) else addLocal(bookName)
	val result = addImported(cfg.id, contents, onProgress)
	return cfg to result
}
