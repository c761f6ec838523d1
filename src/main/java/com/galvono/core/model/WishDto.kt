package com.galvono.core.model

/** 心愿词典条目。 */
data class WishDto(
    val id: Long,
    val keyword: String,
    val keywordNorm: String? = null,
    val createdAt: String? = null,
)
