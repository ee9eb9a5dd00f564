package com.quadelin.kochbuch.data

import java.io.File

/** Recursively deletes [dir] and its contents, returning whether the delete succeeded. */
internal fun deleteImportDir(dir: File): Boolean = dir.deleteRecursively()
