/*
 * Persists the chosen answer engine through the store; the engine is fixed when the object is
 * built.
 */
package com.galvono.app.ui.search

import com.galvono.app.llm.AnswerEngine
import com.galvono.app.llm.AnswerEngineStore

/**
 * 保存所选引擎。
 */
internal class SaveAnswerEngine(
    private val engineStore: AnswerEngineStore,
    private val engine: AnswerEngine,
) : suspend () -> Unit {
    override suspend fun invoke() {
        engineStore.save(engine)
    }
}
