/*
 * Exposes one preferences DataStore named app_update as a Context extension for update state.
 */
package com.galvono.app.update

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.updateDataStore by preferencesDataStore(name = "app_update")
