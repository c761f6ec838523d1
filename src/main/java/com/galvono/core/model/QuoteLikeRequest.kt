/*
 * Value holder carrying one flag: whether a quote is liked.
 */
package com.galvono.core.model

data class QuoteLikeRequest(
    val liked: Boolean,
)
