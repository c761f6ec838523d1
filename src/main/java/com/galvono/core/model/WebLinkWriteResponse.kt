/*
 * Reply to a web-link create or update; each field may be null.
 */
package com.galvono.core.model

data class WebLinkWriteResponse(
    val outcome: String? = null,
    val link: WebLinkDto? = null,
    val message: String? = null,
)
