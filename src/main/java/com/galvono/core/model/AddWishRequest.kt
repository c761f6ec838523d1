/*
 * Value holder whose single keyword field names a wish to add.
 */
package com.galvono.core.model

data class AddWishRequest(
    val keyword: String,
)
