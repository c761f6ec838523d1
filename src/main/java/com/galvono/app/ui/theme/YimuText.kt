/*
 * Forwards each typography level to activeThemeBundle.text, resolving the active bundle on every
 * read, so a theme change is picked up on the next access without caching. The capitalized members
 * at the end forward to the lowercase getters, so both spellings return the same style.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * 层级排版：每次读取都取自当前生效的主题。
 */
object YimuText {
    val largeTitle: TextStyle
        get() = activeThemeBundle.text.largeTitle

    val title2: TextStyle
        get() = activeThemeBundle.text.title2

    val title3: TextStyle
        get() = activeThemeBundle.text.title3

    val headline: TextStyle
        get() = activeThemeBundle.text.headline

    val body: TextStyle
        get() = activeThemeBundle.text.body

    val callout: TextStyle
        get() = activeThemeBundle.text.callout

    val subheadline: TextStyle
        get() = activeThemeBundle.text.subheadline

    val footnote: TextStyle
        get() = activeThemeBundle.text.footnote

    val caption: TextStyle
        get() = activeThemeBundle.text.caption

    val caption2: TextStyle
        get() = activeThemeBundle.text.caption2

    val bigNumber: TextStyle
        get() = activeThemeBundle.text.bigNumber

    val cardTitle: TextStyle
        get() = activeThemeBundle.text.cardTitle

    val cardProse: TextStyle
        get() = activeThemeBundle.text.cardProse

    val cardProseSecondary: TextStyle
        get() = activeThemeBundle.text.cardProseSecondary

    val cardProseAccent: TextStyle
        get() = activeThemeBundle.text.cardProseAccent

    val cardStatus: TextStyle
        get() = activeThemeBundle.text.cardStatus

    // 大写别名（响铃页沿用的写法），取同名小写样式
    @get:JvmName("getTitle2Alias") val Title2: TextStyle get() = title2
    @get:JvmName("getTitle3Alias") val Title3: TextStyle get() = title3
    @get:JvmName("getBigNumberAlias") val BigNumber: TextStyle get() = bigNumber
    @get:JvmName("getHeadlineAlias") val Headline: TextStyle get() = headline
    @get:JvmName("getBodyAlias") val Body: TextStyle get() = body
    @get:JvmName("getFootnoteAlias") val Footnote: TextStyle get() = footnote
    @get:JvmName("getCaptionAlias") val Caption: TextStyle get() = caption
}
