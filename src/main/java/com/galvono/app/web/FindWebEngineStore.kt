/*
 * Stores the chosen engine's id under the "engine" key, and reads take the first emitted snapshot,
 * so a missing or unknown id yields BAIDU.
 */
package com.galvono.app.web

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class FindWebEngineStore(private val context: Context) {
    private val key = stringPreferencesKey("engine")

    suspend fun current(): FindWebEngine =
        FindWebEngine.fromId(context.findWebEngineDataStore.data.first()[key])

    suspend fun save(engine: FindWebEngine) {
        context.findWebEngineDataStore.edit { preferences ->
            preferences[key] = engine.id
        }
    }
}
