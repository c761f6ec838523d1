/*
 * Keeps the voice engine preference in a Preferences DataStore as two string keys. Reading maps
 * every stored snapshot through parseVoiceEnginePreference into a flow. Writing goes through save,
 * which always writes the mode and keeps the component only for the System choice.
 */
package com.galvono.app.voice

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.voiceEngineDataStore by preferencesDataStore(name = "voice_engine")

class VoiceEnginePreferenceStore(private val context: Context) {
    private object Keys {
        val mode = stringPreferencesKey("mode")
        val systemComponent = stringPreferencesKey("system_component")
    }

    val preference: Flow<VoiceEnginePreference> = context.voiceEngineDataStore.data.map { preferences ->
        parseVoiceEnginePreference(
            preferences[Keys.mode],
            preferences[Keys.systemComponent],
        )
    }

    // Returns only the first snapshot the flow emits, not later changes.
    suspend fun current(): VoiceEnginePreference = preference.first()

    suspend fun save(value: VoiceEnginePreference) {
        context.voiceEngineDataStore.edit { preferences ->
            preferences[Keys.mode] = value.toStoredMode()
            val component = value.systemComponent
            // Removing the key otherwise means a component saved under an earlier System choice
            // does not carry over to other choices or to a blank value.
            if (value.choice == VoiceAsrChoice.System && !component.isNullOrBlank()) {
                preferences[Keys.systemComponent] = component
            } else {
                preferences.remove(Keys.systemComponent)
            }
        }
    }
}
