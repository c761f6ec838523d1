/*
 * Declares the single Preferences DataStore, stored in the file named answer_engine, that
 * AnswerEngineStore reads and writes.
 */
package com.galvono.app.llm

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.answerEngineDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "answer_engine",
)
