/*
 * Result of adding a wish; every field is optional and defaults to null.
 */
package com.galvono.core.model

data class AddWishResponse(
    val outcome: String? = null,
    val wish: WishDto? = null,
    val itemCode: String? = null,
    val message: String? = null,
)
