/*
 * Exposes one Preferences DataStore named "find_web_engine" on any Context, and the delegate keeps
 * a single instance for that name.
 */
package com.galvono.app.web

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.findWebEngineDataStore: DataStore<Preferences> by preferencesDataStore(name = "find_web_engine")
