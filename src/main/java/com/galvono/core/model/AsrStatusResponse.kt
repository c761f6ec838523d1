/*
 * Reports whether recognition is enabled, which defaults to false, plus optional provider names.
 */
package com.galvono.core.model

data class AsrStatusResponse(
    val enabled: Boolean = false,
    val providers: List<String>? = null
)
