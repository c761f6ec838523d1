/*
 * Request body for creating or updating a web link; null fields are left out.
 */
package com.galvono.core.model

data class WebLinkWriteRequest(
    val title: String? = null,
    val url: String? = null,
)
