/*
 * Passes the given answer engine to the store's save from inside a coroutine.
 */
package com.galvono.app.ui.dashboard

import com.galvono.app.llm.AnswerEngine
import com.galvono.app.llm.AnswerEngineStore

internal suspend fun saveEngine(
    store: AnswerEngineStore,
    engine: AnswerEngine,
) {
    store.save(engine)
}
