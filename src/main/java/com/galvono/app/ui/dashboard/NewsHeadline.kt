package com.galvono.app.ui.dashboard

/** 单条新闻：标题 + 时间 + 可选 URL */
data class NewsHeadline(val title: String, val time: String = "", val url: String? = null)
