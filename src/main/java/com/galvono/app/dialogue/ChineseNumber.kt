/*
 * Rewrites Chinese numerals in free text as ASCII digits and merges 十/拾 with the digits next to it
 * into one number. normalizeDigits scans the text once with a builder. parseIntToken tries a
 * direct integer parse first and normalizes the token only if that fails.
 */
package com.galvono.app.dialogue

/**
 * 中文数字规整：把中文数字（含大写数字）统一成 ASCII 数字，
 * 并合并带"十/拾"的组合（二十三 → 23）。
 */
object ChineseNumber {

    /**
     * Plain and formal forms map to the same value, and 两 counts as 2.
     */
    private val digitMap: Map<Char, Int> = mapOf(
        '零' to 0, '〇' to 0, '○' to 0,
        '一' to 1, '壹' to 1,
        '二' to 2, '两' to 2, '贰' to 2,
        '三' to 3, '叁' to 3,
        '四' to 4, '肆' to 4,
        '五' to 5, '伍' to 5,
        '六' to 6, '陆' to 6,
        '七' to 7, '柒' to 7,
        '八' to 8, '捌' to 8,
        '九' to 9, '玖' to 9,
    )

    /**
     * 把文本里的中文数字替换成 ASCII 数字。作用于全文，其余字符原样保留。
     */
    fun normalizeDigits(input: String): String {
        if (input.isEmpty()) return input
        val out = StringBuilder()
        var i = 0
        while (i < input.length) {
            val c = input[i]
            if (c == '十' || c == '拾') {
                // The tens digit is read from what has already been written to out, so an ASCII
                // digit that came before 十 also counts.
                val prevDigit = out.lastOrNull()?.digitToIntOrNull()
                val nextDigit = input.getOrNull(i + 1)?.let { digitMap[it] }
                when {
                    // Example: for 二十三, out already ends in 2 and the next character is 3, so the
                    // 2 is replaced by 23 and both 十 and 三 are consumed.
                    prevDigit != null && nextDigit != null -> {
                        out.deleteCharAt(out.length - 1)
                        out.append(prevDigit * 10 + nextDigit)
                        i += 2
                        continue
                    }
                    prevDigit != null -> {
                        // "五十" "八十" → 50 / 80（个位默认为 0）
                        out.deleteCharAt(out.length - 1)
                        out.append(prevDigit * 10)
                        i += 1
                        continue
                    }
                    nextDigit != null -> {
                        // "十二" → 12
                        out.append(10 + nextDigit)
                        i += 2
                        continue
                    }
                    else -> {
                        out.append(10)
                        i += 1
                        continue
                    }
                }
            }
            val d = digitMap[c]
            if (d != null) out.append(d) else out.append(c)
            i += 1
        }
        return out.toString()
    }

    /** 解析一个独立的数字 token（"二"/"23"/"3"），失败返回 null。 */
    fun parseIntToken(token: String): Int? {
        val trimmed = token.trim()
        // Tokens that are already ASCII skip normalization.
        trimmed.toIntOrNull()?.let { return it }
        return normalizeDigits(trimmed).toIntOrNull()
    }
}
