/*
 * Saves the chosen answer engine as its id string and reads it back, with AnswerEngine.fromId
 * turning a missing or unknown value into Zhipu.
 */
package com.galvono.app.llm

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/**
 * 记住问答引擎的选择。从没选过就是 [AnswerEngine.Zhipu]。
 */
class AnswerEngineStore(private val context: Context) {
    private val key = stringPreferencesKey("engine")

    /** 当前引擎。读不到或读到不认识的 id 都当成智谱。 */
    suspend fun current(): AnswerEngine =
        AnswerEngine.fromId(context.answerEngineDataStore.data.first()[key])

    suspend fun save(engine: AnswerEngine) {
        context.answerEngineDataStore.edit {
            // Only the id is stored, so renaming an enum constant keeps saved choices, but
            // changing an id makes the old saved value fall back to Zhipu.
            it[key] = engine.id
        }
    }
}
