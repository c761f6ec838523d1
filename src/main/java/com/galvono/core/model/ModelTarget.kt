/*
 * Pairs an optional ModelClock with an optional date and keyword, each defaulting to null.
 */
package com.galvono.core.model

data class ModelTarget(
    val time: ModelClock? = null,
    val date: String? = null,
    val keyword: String? = null,
)
