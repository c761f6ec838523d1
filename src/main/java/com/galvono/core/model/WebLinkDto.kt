package com.galvono.core.model

/** 网站链接 DTO */
data class WebLinkDto(
    val id: Long,
    val itemId: String = "",
    val title: String = "",
    val url: String = "",
    val sortOrder: Int = 0,
    val cardType: String = "link",
)
