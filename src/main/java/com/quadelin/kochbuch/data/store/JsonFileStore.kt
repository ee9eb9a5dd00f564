package com.quadelin.kochbuch.data.store

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * One value kept as JSON in [file]. [data] is null until the first [load]; a missing or unreadable
 * file gives [defaultValue]. A write goes to a temporary file that then replaces [file].
 */
class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val defaultValue: () -> T,
) {
    private val mutex = Mutex()
    private var loaded = false
    private val _data = MutableStateFlow<T?>(null)
    val data: StateFlow<T?> = _data.asStateFlow()

    /** The current value; reads the file on the first call. */
    suspend fun load(): T = mutex.withLock { current() }

    /** Replaces the value with [transform] of the current one and writes it to the file. */
    suspend fun update(transform: (T) -> T) {
        mutex.withLock {
            val next = transform(current())
            withContext(Dispatchers.IO) {
                val tmp = File(file.path + ".tmp")
                tmp.writeText(appJson.encodeToString(serializer, next))
                if (!tmp.renameTo(file)) throw IOException("Cannot write $file")
            }
            _data.value = next
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun current(): T {
        if (!loaded) {
            _data.value = withContext(Dispatchers.IO) {
                if (!file.exists()) defaultValue()
                else runCatching { appJson.decodeFromString(serializer, file.readText()) }.getOrElse { defaultValue() }
            }
            loaded = true
        }
        return _data.value as T
    }
}
