package com.galvono.app.llm

/**
 * 问答的回答引擎，由用户在问答页切换。
 *
 *  - [Zhipu]：搜狗和 Bing 搜完，交给免费智谱整理。
 *  - [Qwen] ：交给千问自己联网搜索并整理。
 */
enum class AnswerEngine(
    val id: String,
    val label: String,
    val caption: String,
) {
    /**
     * The id is what gets saved, so renaming it sends existing saved choices back to Zhipu.
     */
    Zhipu("zhipu", "智谱", "搜狗和 Bing 搜完，交给免费智谱整理"),
    Qwen("qwen", "千问", "交给千问自己联网搜索并整理"),
    ;

    /**
     * Any unknown value maps to Zhipu, including null and "zhipu", so new engines must be checked
     * here too.
     */
    companion object {
        /** 解析持久化的 id；不认识的一律落回 [Zhipu]。 */
        fun fromId(id: String?): AnswerEngine = if (id == Qwen.id) Qwen else Zhipu
    }
}
