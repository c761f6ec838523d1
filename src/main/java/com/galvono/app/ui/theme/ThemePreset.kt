/*
 * Lists the four theme presets, each with a stable id, display labels, a dark flag and four
 * preview colours. fromId turns a stored id back into an entry and falls back to Emerald on null,
 * blank or unknown input.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 主题预设。
 *
 * 选择预设会关闭「跟随系统」；非「跟随系统」时，全局主题使用所选预设。
 */
enum class ThemePreset(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val isDark: Boolean,
    val previewBg: Color,
    val previewCard: Color,
    val previewAccent: Color,
    val previewText: Color
) {
    /**
     * Emerald is the default in ThemePreference and the fallback in fromId. ThemeStore saves each
     * preset by its id and reads it back through fromId, so renaming an id makes saved choices
     * revert to Emerald.
     */
    Emerald(
        id = "emerald",
        title = "经典翡翠",
        subtitle = "明快清爽 \u00B7 经典看板",
        badge = "默认",
        isDark = false,
        previewBg = Color(0xFFF2F2F7),
        previewCard = Color(0xFFFFFFFF),
        previewAccent = Color(0xFF248A3D),
        previewText = Color(0xFF111827)
    ),
    Ocean(
        id = "ocean",
        title = "深海金融",
        subtitle = "专业稳重 \u00B7 投研终端",
        badge = "商务",
        isDark = false,
        previewBg = Color(0xFFECF1F7),
        previewCard = Color(0xFFFFFFFF),
        previewAccent = Color(0xFF0E42D2),
        previewText = Color(0xFF0F172A)
    ),
    Paper(
        id = "paper",
        title = "温润宣纸",
        subtitle = "柔和护眼 \u00B7 雅致耐看",
        badge = "护眼",
        isDark = false,
        previewBg = Color(0xFFF4F1EA),
        previewCard = Color(0xFFFCFBF7),
        previewAccent = Color(0xFF1B7A43),
        previewText = Color(0xFF1C1B18)
    ),
    Obsidian(
        id = "obsidian",
        title = "曜石暗黑",
        subtitle = "尊享深色 \u00B7 夜间看盘",
        badge = "暗黑",
        isDark = true,
        previewBg = Color(0xFF0B0F17),
        previewCard = Color(0xFF161F2E),
        previewAccent = Color(0xFF28B873),
        previewText = Color(0xFFF1F5F9)
    );

    companion object {
        /**
         * The key is trimmed and lowercased before matching. For example, " Ocean " becomes
         * "ocean" and matches Ocean, while null becomes an empty key and yields Emerald.
         */
        fun fromId(id: String?): ThemePreset {
            val key = id?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.id == key } ?: Emerald
        }
    }
}
