/*
 * Wrapper for the wish list; items is null when the reply lacks it.
 */
package com.galvono.core.model

data class WishListResponse(val items: List<WishDto>? = null)
