/*
 * Keeps one device identifier per install in a preferences DataStore named "device", creating it
 * on first need. getOrCreate tries the in-memory cache, then the stored value, then saves a new
 * "android-" UUID. Call warmCacheBlocking before any synchronous read of cached, which is null
 * until then.
 */
package com.galvono.core.device

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.UUID

private val Context.dataStore by preferencesDataStore(name = "device")

class DeviceIdStore(private val context: Context) {

    private val key = stringPreferencesKey("device_id")

    @Volatile
    var cached: String? = null
        private set

    /** 读缓存；没有则生成并持久化。 */
    suspend fun getOrCreate(): String {
        cached?.let { return it }
        val stored = context.dataStore.data.first()[key]
        if (stored != null) {
            cached = stored
            return stored
        }
        val fresh = "android-" + UUID.randomUUID().toString()
        // The ID is saved before it is cached, so if the write throws, cached stays unset.
        context.dataStore.edit { it[key] = fresh }
        cached = fresh
        return fresh
    }

    /** 阻塞地预热缓存，让同步读取 [cached] 可用。 */
    fun warmCacheBlocking() {
        // Blocks the calling thread until the DataStore read or write finishes.
        runBlocking { getOrCreate() }
    }
}
