/*
 * Request carrying an optional provider name that is null when omitted.
 */
package com.galvono.core.model

data class LiveRefreshRequest(
    val provider: String? = null
)
