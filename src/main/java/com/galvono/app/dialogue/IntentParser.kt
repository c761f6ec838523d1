/*
 * Turns a spoken or typed Chinese sentence into an alarm intent using fixed regex tables and no
 * model. `normalize` rewrites the text first: punctuation, weekday forms, Chinese numerals and
 * shorthand words. `parse`, `parseRingCommand` and `parseTimeAnswer` then read it. All three
 * depend on `extractParts`, which uses a Scanner to cut matched pieces of the string in a fixed
 * order: interval, recurrence, relative time, date, then clock. Each cut piece is replaced by "|",
 * so later patterns only see what earlier ones left. `needsModel` inspects that leftover text to
 * decide whether a local result still misses time words.
 */
package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmType
import kotlin.math.roundToInt

/**
 * 本地规则解析器：把用户说的中文句子解析成闹钟相关意图
 * （设置、修改、取消、查询、贪睡、关闭），并判断是否需要交给模型再解析。
 */
object IntentParser {

    /**
     * Used only by the last relative pattern, for bare "N分" offsets that carry no "过".
     */
    private const val AFTER = "(?:后|以后|之后)"

    /**
     * The class includes "|", so the Scanner's cut marker can never come from user input. Neither
     * ":" nor "：" is in the class, so clock colons survive this step.
     */
    private val punctRegex = Regex("[\\s,./\\\\!?\\-_|，。！？、；;\"“”'‘’（）()【】《》…—·~～]+")

    // 含"一"的固定词：数字归一化前先换成占位标记，归一化后再按下标换回，避免"一"被改成 1
    private val protectedWords = listOf("一会儿", "一会", "一下", "一起", "一定", "一直", "一点点", "一早", "一声")

    /**
     * Matches both Chinese and Arabic day numbers, so "周3" and "星期三" end up as the same token.
     */
    private val weekdayWord = Regex("(星期|礼拜|周)([一二三四五六七日天1-7])")

    // 剩余文本里出现这些词说明还有没被本地抽取的时间信息
    private val MODEL_TIME_HINT = Regex("\\d|点|号|小时|分钟|刻钟|前|后|农历|节|月底|月初|月末|下班|上班|放学|睡前|饭前|饭后|最后|下周|下个?月|周末|周[①-⑦]|早上|晚上|上午|下午|中午|凌晨|傍晚|明天|今天|今晚")

    /** 规范化：去首尾空白、小写、删标点、星期写法统一、中文数字转阿拉伯数字、展开"明早/今晚"等简称。 */
    fun normalize(raw: String): String {
        // Lowercasing matters only for Latin letters; the regexes below match Chinese words and
        // digits.
        var s = raw.trim().lowercase()
        // "1.5小时" counts hours, it is no clock: it becomes "90分钟" before the separators are read.
        s = DECIMAL_HOURS.replace(s) { "${(it.groupValues[1].replace('．', '.').toDouble() * 60).roundToInt()}分钟" }
        // 删标点之前先把 "12:30"/"12.30" 改成 "12点30"，避免时钟被压平
        s = preserveClockSeparators(s)
        // Must run after `preserveClockSeparators`, because "." is in the class and "12.30" would
        // otherwise collapse to "1230".
        s = punctRegex.replace(s, "")
        // 星期/礼拜/周 + 数字 统一写成 周①…周⑦（天、日 都是周日）
        s = weekdayWord.replace(s) { m ->
            val digit = when (m.groupValues[2]) {
                "1", "一" -> 1; "2", "二" -> 2; "3", "三" -> 3; "4", "四" -> 4
                "5", "五" -> 5; "6", "六" -> 6; "7", "七", "天", "日" -> 7; else -> 1
            }
            "周${"①②③④⑤⑥⑦"[digit - 1]}"
        }
        // The list is scanned in order, so "一会儿" is masked before "一会" can claim part of it. The
        // placeholder holds only the index between control characters, which the punctuation pass
        // has already run past.
        protectedWords.forEachIndexed { i, w -> s = s.replace(w, "\u0001$i\u0002") }
        s = ChineseNumber.normalizeDigits(s)
        protectedWords.forEachIndexed { i, w -> s = s.replace("\u0001$i\u0002", w) }
        // "点钟" becomes "点" so CLOCK only needs to know the "点" suffix.
        s = s.replace("：", ":").replace("点钟", "点")
        // "明早" "今晚" "每晚" 等简称展开成 日期/重复词 + 时段词
        s = s.replace("明早", "明天早上").replace("明晚", "明天晚上")
            .replace("今早", "今天早上").replace("今晚", "今天晚上").replace("每晚", "每天晚上")
            .replace("每早", "每天早上")
        // Runs last so expanded words are present. For example, "明早530" has become "明天早上530" and
        // now turns into "明天早上5点30".
        return restoreGluedClock(s)
    }

    /** 把 "12:30" "12.30" "12．30" 这类分隔写法改成 "12点30"。 */
    fun preserveClockSeparators(text: String): String =
        CLOCK_SEPARATOR.replace(text) { it.groupValues[1] + "点" + it.groupValues[2] }

    /**
     * The lookbehind stops a match from starting partway through a longer number. Example: "1.5小时"
     * gives 1.5 × 60 = 90 and becomes "90分钟"; "2．5个钟头" gives 150.
     */
    private val DECIMAL_HOURS = Regex("(?<![\\d.．])(\\d{1,3}[.．]\\d+)个?(?:小时|钟头)")

    /**
     * The lookarounds keep longer numbers whole. In "123.45" no one- or two-digit run has a
     * non-digit before it and a separator after it, so nothing changes.
     */
    private val CLOCK_SEPARATOR = Regex("(?<![\\d.．])(\\d{1,2})\\s*[:：.．]\\s*(\\d{1,2})(?!\\d)")

    // 语音识别会把时段词和钟点粘成一串数字（"下午530"）：能切成 点数 + 两位分钟且
    // 是合法时钟时改写成 "下午5点30"，否则原样保留。
    private val GLUED_PERIOD_CLOCK =
        Regex("((?:凌晨|早上|早晨|清晨|上午|中午|下午|傍晚|晚上|夜里|夜间|深夜|半夜))(\\d{3,4})(?!\\d)")

    /**
     * Three digits split 1+2 and four digits split 2+2. "下午530" becomes "下午5点30". "下午2530" stays
     * as it is (hour 25), and so does "下午1260" (minute 60).
     */
    fun restoreGluedClock(text: String): String =
        GLUED_PERIOD_CLOCK.replace(text) { m ->
            val digits = m.groupValues[2]
            val hour: Int
            val minuteStart: String
            if (digits.length == 3) {
                hour = digits.substring(0, 1).toInt()
                minuteStart = digits.substring(1)
            } else {
                hour = digits.substring(0, 2).toInt()
                minuteStart = digits.substring(2)
            }
            val minute = minuteStart.toInt()
            // The minute text is kept as written, so "下午905" becomes "下午9点05".
            if (hour in 0..23 && minute in 0..59) "${m.groupValues[1]}${hour}点$minuteStart" else m.value
        }

    /**
     * Order of checks: snooze and dismiss run only without a set verb. Next come modify, cancel,
     * disable and query, which need an alarm noun and no set verb. Set comes last. Anything else
     * is Unknown.
     */
    fun parse(raw: String): DialogueIntent {
        val t = normalize(raw)
        if (t.isBlank()) return DialogueIntent.Unknown
        // A "提醒我…" sentence skips the snooze and dismiss checks, so a set request containing "再睡"
        // or "关" is not read as a ring command.
        val hasSet = SET_VERB.containsMatchIn(t)
        if (!hasSet) {
            parseSnooze(t)?.let { return it }
            if (isDismiss(t)) return DialogueIntent.Dismiss
        }
        // 带闹钟/提醒名词但没有"提醒我"类设置动词：可能是修改、取消、关闭或查询
        val nounOnly = !hasSet && NOUN.containsMatchIn(t)
        if (nounOnly) {
            MODIFY_VERB.find(t)?.let { v ->
                val filter = parseFilter(t.substring(0, v.range.first))
                val p = extractParts(t.substring(v.range.last + 1))
                // "改成"后面没有任何时间信息，无从修改
                if (!p.hasAny) return DialogueIntent.Unknown
                return DialogueIntent.ModifyAlarm(
                    filter = filter,
                    change = AlarmDraft(
                        time = p.time, relativeMinutes = p.relativeMinutes, date = p.date,
                        recurrence = p.recurrence ?: Recurrence.ONCE, unsupported = p.unsupported,
                    ),
                )
            }
        }
        if (!hasSet && nounOnly) {
            if (CANCEL_VERB.containsMatchIn(t)) {
                // The last flag is false for cancel verbs and true for disable verbs. "取消所有闹钟"
                // passes true for the all-words flag.
                return DialogueIntent.CancelAlarms(parseFilter(t), ALL_WORDS.containsMatchIn(t), false)
            }
            if (DISABLE_VERB.containsMatchIn(t)) {
                val filter = parseFilter(t)
                // "关闭闹钟" 不带任何筛选词：用户意图是关掉当前响铃，走 Dismiss
                if (filter.isEmpty && !ALL_WORDS.containsMatchIn(t)) return DialogueIntent.Dismiss
                return DialogueIntent.CancelAlarms(filter, ALL_WORDS.containsMatchIn(t), true)
            }
            // "打开" is a query word, so "打开闹钟" lists alarms rather than creating one.
            if (QUERY_WORDS.containsMatchIn(t) || t in BARE_NOUNS) {
                return DialogueIntent.QueryAlarms(parseFilter(t))
            }
        }
        // 设置意图：有"提醒我"类动词；或带名词且有建闹钟动词或时间信息
        if (hasSet || (nounOnly && (CREATE_VERB.containsMatchIn(t) || extractParts(t).hasTimeInfo))) {
            return DialogueIntent.SetAlarm(extractDraft(t))
        }
        return DialogueIntent.Unknown
    }

    /**
     * 解析闹钟响铃时用户说的话：停掉整组、贪睡或关闭；识别不了返回 null。
     */
    fun parseRingCommand(raw: String): RingCommand? {
        // Order matters here. Stop-series wins over snooze, and snooze wins over dismiss, so
        // "以后别再响了" stops the whole group instead of just the current ring.
        val t = normalize(raw)
        if (t.isBlank()) return null
        if (STOP_SERIES.containsMatchIn(t)) return RingCommand.StopSeries
        parseSnooze(t)?.let { return RingCommand.Snooze(it.minutes) }
        // 说了 1–180 分钟的相对时间（"十分钟后"）也当作贪睡
        extractParts(t).relativeMinutes?.takeIf { it in 1..180 }?.let { return RingCommand.Snooze(it) }
        if (isDismiss(t)) return RingCommand.Dismiss
        // 响铃时的短句（≤6 字）带"关/停/好了/起来了"等词即视为关闭
        if (t.length <= 6 && RING_DISMISS_HINT.containsMatchIn(t)) return RingCommand.Dismiss
        // Reparses from raw text. Any cancel result, filtered or not, is read as silencing the
        // current ring.
        return when (parse(raw)) {
            is DialogueIntent.CancelAlarms -> RingCommand.Dismiss
            DialogueIntent.Dismiss -> RingCommand.Dismiss
            else -> null
        }
    }

    /**
     * 补时间回合（追问"几点？"后的回答）：只取这句话里说到的时间信息，什么都没说返回 null。
     */
    fun parseTimeAnswer(raw: String): AlarmDraft? {
        // Only time fields are kept; label, type and intent words in the answer are ignored.
        val p = extractParts(normalize(raw))
        if (!p.hasAny) return null
        // 回答里报了多个钟点（"8点还是7点"）：不选定时间，只列出候选
        val choiceAsked = p.timeChoices.size >= 2
        return AlarmDraft(
            time = p.time.takeIf { !choiceAsked }, relativeMinutes = p.relativeMinutes, date = p.date,
            recurrence = p.recurrence ?: Recurrence.ONCE, timeChoices = p.timeChoices, unsupported = p.unsupported,
        )
    }

    /** 一句话是否需要交给模型做语义抽取：本地结果之外的剩余文本里还有时间线索时返回 true。 */
    fun needsModel(raw: String, local: DialogueIntent): Boolean {
        val t = normalize(raw)
        // Longer sentences are never sent to the model.
        if (t.isBlank() || t.length > 60) return false
        // 已解析出的设置意图：带不支持的内容或多个候选钟点时不交给模型
        val defaultedSetCandidate =
            local is DialogueIntent.SetAlarm && local.draft.unsupported == null &&
                local.draft.timeChoices.size < 2
        // Only a plain SetAlarm or Unknown reaches the residue check; every other intent returns
        // false.
        val srcText = when {
            defaultedSetCandidate -> extractParts(t).rest
            local == DialogueIntent.Unknown -> {
                // 没有闹钟/提醒名词的闲聊不交给模型
                if (!NOUN.containsMatchIn(t)) return false
                extractParts(t).rest
            }
            else -> return false
        }
        // 去掉提醒说法和建闹钟动词后再查时间线索
        var residue = srcText.replace("|", "")
        LABEL_ANCHORS.forEach { residue = residue.replace(it, "") }
        residue = CREATE_VERB.replace(residue, "")
        return MODEL_TIME_HINT.containsMatchIn(residue)
    }

    // ── 固定动词表 ──

    private val NOUN = Regex("闹钟|闹铃|提醒")
    /**
     * Any of these words makes the draft an ALARM; otherwise it is a REMINDER.
     */
    private val ALARM_WORD = Regex("闹钟|闹铃|叫醒|叫我|喊我|闹醒")
    // "提醒我"必须排在"提醒"前面（最长匹配）：扣标签时才能一整串吃尽
    private val LABEL_ANCHORS = listOf(
        "提醒我", "提醒1下", "提醒一下", "提个醒", "叫醒我", "叫醒", "叫我", "喊我", "闹醒我",
        "提醒", "闹钟", "闹铃",
    )
    // 锚点之后的标签开头要剥掉的虚词
    private val LABEL_LEADING_AFTER = Regex("^(的|在|要|去|该|得|记得|我|你|准时|按时|到时候|到点|再|就|一下|1下)")
    /**
     * Also strips a leading "闹钟" or "提醒", because text before an anchor often still starts with
     * the setting phrase.
     */
    private val LABEL_LEADING_BEFORE = Regex("^(帮我|给我|请|麻烦你?|设置|设定|设|定|建|加|来|弄|1个|一个|个|一下|1下|的|在|要|该|记得|我|你|准时|按时|到时候|到点|再|就|闹钟|闹铃|提醒)")
    /**
     * Removes one trailing particle per round; cleanLabel repeats until nothing changes, so "吃药吧了"
     * also loses both endings.
     */
    private val LABEL_TRAILING = Regex("(吧|啊|呀|哦|呢|啦|了|好吗|好不好|可以吗|谢谢|的|1下|一下)$")
    /** 扣完壳只剩这些：说的是闹钟本身，不是名字。 */
    private val NON_LABELS = setOf("闹钟", "提醒", "闹铃", "叫我", "起来", "1声", "一声")
    /**
     * Matches forms such as "设个闹钟" and "建1个提醒". The measure word is optional, so "定闹钟" also
     * counts.
     */
    private val CREATE_VERB = Regex("(设置|设定|设|定|订|建|加|开|来|弄)(1个|个|下|1下|一下)?(闹钟|闹铃|提醒)")
    private val SET_VERB = Regex("提醒我|提醒1下|提醒一下|提个醒|叫醒我|叫醒|叫我|喊我|闹醒我")
    private val MODIFY_VERB = Regex("改成|改为|改到|调到|调成|换成|推迟到|提前到|挪到")
    private val CANCEL_VERB = Regex("取消|删除|删掉|删了|删去|去掉|清空|撤销|移除|不要了")
    private val DISABLE_VERB = Regex("关掉|关闭|停掉|关了|停用")
    private val ALL_WORDS = Regex("所有|全部|都|清空|一切")
    /**
     * "几点的" makes "几点的闹钟" a query rather than a set request.
     */
    private val QUERY_WORDS = Regex("看看|看1下|看一下|查看|查1下|查一下|查询|列出|打开|有哪些|有什么|有几个|有多少|有没有|列表|我的|几点的")
    private val BARE_NOUNS = setOf("闹钟", "提醒", "闹铃", "闹钟提醒", "提醒事项")
    // 关掉当前响铃的说法：句中含任一短语即算
    private val DISMISS_PHRASES = listOf(
        "关掉闹钟", "关闭闹钟", "关闹钟", "停止闹钟", "停掉闹钟", "关了闹钟", "闹钟关掉", "闹钟关了",
        "关掉提醒", "关闭提醒", "关提醒", "停止响铃", "取消响铃", "别响了", "不要响了", "别吵了",
    )
    // 整句只有光杆的"关/停"类动词（可带语气词）才算关闭
    private val DISMISS_EXACT = Regex("^(关掉|关闭|关了|关|停|停止|停下|停掉)(吧|了|啦|呀)?$")
    // 响铃时短句里表示关掉、已经起床的词
    private val RING_DISMISS_HINT = Regex("关|停|知道了|好了|起来了|起了|醒了|起床了|不用了|行了")
    // 要求以后都不再响：停掉整组闹钟
    private val STOP_SERIES = Regex("以后都?(不要|别|不用)再?(响|叫|提醒)|不再重复|删除这个闹钟|删掉这个闹钟|取消整组|整组取消")

    /**
     * Matches either a phrase anywhere in the sentence or a bare verb that makes up the whole
     * sentence.
     */
    private fun isDismiss(text: String): Boolean =
        DISMISS_PHRASES.any { text.contains(it) } || DISMISS_EXACT.matches(text)

    // 再睡/推迟/延后/延迟/稍后/晚N分钟
    private val SNOOZE_MINUTES = Regex("(?:再睡|推迟|延后|延迟|稍后|晚)(\\d{1,3})分钟?")
    private val SNOOZE_HALF_HOUR = Regex("(?:再睡|推迟|延后|延迟)半个?小时")
    /**
     * The anchored part accepts a bare "推迟" or "再睡一下" only when it makes up the whole sentence, so
     * "推迟到8点" is not a snooze.
     */
    private val SNOOZE_DEFAULT = Regex("再睡一会儿?|再睡会儿?|再睡1会儿?|小睡|贪睡|稍后提醒|等会儿?再叫|等一会儿?再叫|^(?:延后|推迟|再睡)(?:一下)?$")
    const val DEFAULT_SNOOZE_MINUTES = 5

    private fun parseSnooze(text: String): DialogueIntent.Snooze? {
        // Clamped to 1..180: "再睡500分钟" gives 180 and "再睡0分钟" gives 1.
        SNOOZE_MINUTES.find(text)?.let { return DialogueIntent.Snooze(it.groupValues[1].toInt().coerceIn(1, 180)) }
        if (SNOOZE_HALF_HOUR.find(text) != null) return DialogueIntent.Snooze(30)
        if (SNOOZE_DEFAULT.containsMatchIn(text)) return DialogueIntent.Snooze(DEFAULT_SNOOZE_MINUTES)
        return null
    }

    // ── 筛选解析 ──

    private fun parseFilter(text: String): AlarmFilter {
        val parts = extractParts(text)
        var label = parts.rest.replace("|", "")
        // Noise words are removed anywhere in the string, not just at its edges. "我的" is listed
        // before "我" and "1个" before "个", so the longer form goes first.
        FILTER_NOISE.forEach { label = label.replace(it, "") }
        label = label.trim()
        // A keyword made only of digits is dropped, just as it is for draft labels.
        return AlarmFilter(time = parts.time, date = parts.date, keyword = label.takeIf { it.isNotEmpty() && !label.matches(Regex("\\d+")) })
    }

    private val FILTER_NOISE = listOf(
        "把", "取消", "删除", "删掉", "删了", "删去", "去掉", "清空", "撤销", "移除", "不要了",
        "关掉", "关闭", "停掉", "关了", "停用", "所有", "全部", "都", "一切",
        "那个", "这个", "我的", "帮我", "给我", "我", "请", "看看", "看1下", "看一下", "查看", "查1下", "查一下",
        "查询", "列出", "打开", "有哪些", "有什么", "有几个", "有多少", "有没有", "列表", "几点",
        "闹钟", "闹铃", "提醒", "1个", "个", "的", "设", "了", "吗", "呢", "吧",
    )

    // ── 草稿解析 ──

    private fun extractDraft(text: String): AlarmDraft {
        val p = extractParts(text)
        val type = if (ALARM_WORD.containsMatchIn(text)) AlarmType.ALARM else AlarmType.REMINDER
        // 说了多个钟点时不选定时间，只列出候选
        return AlarmDraft(
            type = type,
            time = p.time.takeIf { p.timeChoices.size < 2 }, relativeMinutes = p.relativeMinutes, date = p.date,
            recurrence = p.recurrence ?: Recurrence.ONCE, label = extractLabel(p.rest),
            timeChoices = p.timeChoices, unsupported = p.unsupported,
        )
    }

    // 取最靠后的提醒说法作锚点（同一位置取最长）：优先用锚点之后的部分作标签，
    // 没有就用锚点之前的部分；一个锚点都没有时整段清理后作标签。
    private fun extractLabel(rest: String): String? {
        // -1 means no anchor was found yet.
        var boundary = -1
        var boundaryLen = 0
        for (a in LABEL_ANCHORS) {
            val i = rest.lastIndexOf(a)
            // At equal positions the longer anchor wins. For "|提醒我吃药", both "提醒" and "提醒我" sit at
            // index 1, and "提醒我" is chosen, leaving "吃药".
            if (i > boundary || (i == boundary && i >= 0 && a.length > boundaryLen)) {
                boundary = i; boundaryLen = a.length
            }
        }
        if (boundary < 0) return cleanLabel(rest, LABEL_LEADING_BEFORE)
        // When nothing usable follows the anchor ("吃药提醒我"), the text before it is tried with the
        // before-anchor prefix list.
        return cleanLabel(rest.substring(boundary + boundaryLen), LABEL_LEADING_AFTER)
            ?: cleanLabel(rest.substring(0, boundary), LABEL_LEADING_BEFORE)
    }

    private fun cleanLabel(raw: String, leading: Regex): String? {
        var label = raw.replace("|", "")
        while (true) {
            // Strips one prefix and one suffix per round until the text stops changing. "记得按时吃药吧"
            // becomes "按时吃药" and then "吃药".
            val next = leading.replace(label, "").let { LABEL_TRAILING.replace(it, "") }
            if (next == label) break
            label = next
        }
        label = label.trim()
        // A label made only of digits, or one that names the alarm itself, gives null.
        if (label.isEmpty() || label.matches(Regex("\\d+")) || label in NON_LABELS) return null
        return label.take(AlarmDraftValidator.MAX_LABEL_LENGTH)
    }

    // ── 时间抽取（统一走 Scanner，原地挖空） ──

    internal data class Parts(
        val time: ClockTime?,
        val relativeMinutes: Int?,
        val date: DateSpec?,
        val recurrence: Recurrence?,
        val unsupported: String?,
        val rest: String,
        // 说了两个及以上钟点时列出全部候选，否则为空
        val timeChoices: List<ClockTime> = emptyList(),
    ) {
        val hasTimeInfo: Boolean get() = time != null || relativeMinutes != null
        /**
         * hasAny also counts date, recurrence and the unsupported note, so "改成每天" is a valid
         * modify while hasTimeInfo is false.
         */
        val hasAny: Boolean get() = hasTimeInfo || date != null || recurrence != null || unsupported != null
    }

    private class Scanner(var text: String) {
        /**
         * Cuts only the first match. Replacing it with a single "|" stops the text on either side
         * from joining into a new match.
         */
        fun take(regex: Regex): MatchResult? {
            val m = regex.find(text) ?: return null
            text = text.replaceRange(m.range, "|").toString()
            return m
        }

        fun contains(regex: Regex): Boolean = regex.containsMatchIn(text)
    }

    /**
     * Interval phrases such as "每隔2小时" or "每半小时" are cut first, so their digits are never read as
     * a clock or a relative time.
     */
    private val INTERVAL = Regex("每隔\\d*个?(分钟|小时|钟头|天)?|每(\\d+|半)个?(分钟|小时|钟头)")
    /**
     * Covers "工作日" and a Monday-to-Friday range. It is tried before WEEKLY_RANGE, so that range
     * gets the Weekdays rule.
     */
    private val WEEKDAYS = Regex("每?个?工作日|每?个?周①(?:到|至)(?:周⑤|5)")
    private val WEEKEND = Regex("每个?周末")
    private val WEEKLY_RANGE = Regex("每个?周([①-⑦])(?:到|至)(?:周([①-⑦])|([1-7]))")
    /**
     * A bare digit counts as a day only when no digit, "点", "时", ":" or "分" follows. In "每周①3点",
     * the 3 stays for the clock.
     */
    private val WEEKLY_DAYS = Regex("每个?周([①-⑦](?:(?:和|跟|与|及|还有)?(?:周[①-⑦]|[1-7](?![\\d点时:分])))*)")
    private val MONTHLY_DAY = Regex("每个?月的?(\\d{1,2})(?:号|日)")
    private val MONTHLY_END = Regex("每个?月的?(?:月底|最后1天|最后一天|月末)")
    private val MONTHLY_BARE = Regex("每个?月")
    private val DAILY = Regex("每天|每日|天天")
    private val WEEKLY_BARE = Regex("每个?周")
    /**
     * "大后天" is listed before "后天" because the longer word contains the shorter one.
     */
    private val DAY_WORDS = listOf("大后天" to 3, "后天" to 2, "明天" to 1, "明日" to 1, "今天" to 0, "今日" to 0)

    internal fun extractParts(text: String): Parts {
        val f = Scanner(text)
        // The interval is cut even though it is unsupported, so "每隔…" never yields a recurrence.
        val unsupported = f.take(INTERVAL)?.let { "暂不支持按间隔重复，请说具体钟点，例如「每天晚上八点」" }

        var recurrence: Recurrence? = null
        when {
            // These masks set bits 1–5 (weekdays) and bits 6–7 (weekend). This matches the
            // day numbers 1 (周①) to 7 (周⑦) that dayOfWeek returns.
            f.take(WEEKDAYS) != null -> recurrence = Recurrence(rule = RepeatRule.Weekdays, weekdaysMask = Recurrence.WEEKDAYS_MASK)
            f.take(WEEKEND) != null -> recurrence = Recurrence(rule = RepeatRule.Weekly, weekdaysMask = Recurrence.WEEKEND_MASK)
            else -> {
                // Tried before WEEKLY_DAYS, so "每周①到周⑤"-style ranges aren't taken as two separate
                // days.
                f.take(WEEKLY_RANGE)?.let { m ->
                    val a = dayOfWeek(m.groupValues[1])
                    // The end day is either circled ("周③") or a bare digit ("到3"), held in the
                    // second or third group.
                    val b = dayOfWeek(m.groupValues[2].ifEmpty { m.groupValues[3] })
                    var mask = 0
                    // A range written backwards, such as "每周⑤到周①", wraps past Sunday: ⑤⑥⑦①.
                    for (i in 0..(b - a + 7) % 7) mask = mask or Recurrence.bit((a - 1 + i) % 7 + 1)
                    recurrence = Recurrence(rule = RepeatRule.Weekly, weekdaysMask = mask)
                }
                if (recurrence == null) f.take(WEEKLY_DAYS)?.let { m ->
                    var mask = 0
                    // "每周①和周③" sets the bits for days 1 and 3.
                    for (mm in Regex("[①②③④⑤⑥⑦1-7]").findAll(m.groupValues[1])) mask = mask or Recurrence.bit(dayOfWeek(mm.value))
                    recurrence = Recurrence(rule = RepeatRule.Weekly, weekdaysMask = mask)
                }
                // Tried before the date stage, so "每月15号" is not also read as a one-off DAY_ONLY
                // date.
                if (recurrence == null) f.take(MONTHLY_DAY)?.let {
                    recurrence = Recurrence(rule = RepeatRule.Monthly, dayOfMonth = it.groupValues[1].toInt())
                }
                // Month-end phrasing is stored as dayOfMonth 31.
                if (recurrence == null && f.take(MONTHLY_END) != null) recurrence = Recurrence(rule = RepeatRule.Monthly, dayOfMonth = 31)
                if (recurrence == null && f.take(MONTHLY_BARE) != null) recurrence = Recurrence(rule = RepeatRule.Monthly)
                if (recurrence == null && f.take(DAILY) != null) recurrence = Recurrence(rule = RepeatRule.Daily)
                if (recurrence == null && f.take(WEEKLY_BARE) != null) recurrence = Recurrence(rule = RepeatRule.Weekly)
            }
        }

        // 相对时间（"过半小时" "20分钟后"）：按表顺序取第一条命中且带"过/后"标记的
        var relativeMinutes: Int? = null
        for ((pattern, compute) in RELATIVE_PATTERNS) {
            // Uses find instead of take, so a match without a marker stays in the text and the
            // next pattern gets a try.
            val m = pattern.find(f.text) ?: continue
            val minutes = compute(m) ?: continue
            f.text = f.text.replaceRange(m.range, "|").toString()
            relativeMinutes = minutes
            break
        }

        // 日期词：只在没有相对时间时抽取
        var date: DateSpec? = null
        if (relativeMinutes == null) {
            for ((word, off) in DAY_WORDS) {
                if (f.text.contains(word)) {
                    // Cuts only the first occurrence of the word found.
                    f.take(Regex(word)); date = DateSpec.Offset(off); break
                }
            }
            // Must run before THIS_WEEKDAY, which would otherwise take "周③" out of "下周③" and leave
            // "下" behind.
            if (date == null) f.take(NEXT_WEEKDAY)?.let { date = DateSpec.Weekday(dayOfWeek(it.groupValues[1]), nextWeek = true) }
            if (date == null) f.take(THIS_WEEKDAY)?.let { date = DateSpec.Weekday(dayOfWeek(it.groupValues[1]), nextWeek = false) }
            if (date == null) f.take(MONTH_DAY)?.let {
                date = DateSpec.MonthDay(
                    month = it.groupValues[1].toInt(),
                    day = it.groupValues[2].toInt(),
                )
            }
            // Tried after MONTH_DAY, so "5月3号" is not split into a day alone.
            if (date == null) f.take(DAY_ONLY)?.let { date = DateSpec.MonthDay(month = null, day = it.groupValues[1].toInt()) }
        }

        // 钟点：只在没有相对时间时抽取；先找完整钟点，没有再试"时段词 + 数字"和裸"中午"
        var time: ClockTime? = null
        var timeChoices: List<ClockTime> = emptyList()
        if (relativeMinutes == null) {
            // distinct makes "8点还是8点" a single clock, not two choices.
            val clocks = takeClocks(f).distinct()
            if (clocks.isNotEmpty()) {
                time = clocks.first()
                if (clocks.size >= 2) timeChoices = clocks
                // Removes one remaining period word, such as a "早上" set apart from its clock, so
                // it does not end up in the label.
                f.take(PERIOD_ANY)
            } else {
                // Runs only when no full clock exists. "下午5" gives 17:00, while "下午5分钟" is
                // rejected by the lookahead.
                val short = f.take(CLOCK_SHORT)
                if (short != null) {
                    time = clockOf(short.groupValues[2].toInt(), 0, short.groupValues[1])
                } else if (f.take(NOON) != null) {
                    // A bare "中午" always means 12:00 and is definite.
                    time = ClockTime(12, 0, true)
                }
            }
        }

        return Parts(time, relativeMinutes, date, recurrence, unsupported, f.text, timeChoices)
    }

    // 连续抽取最多 3 个钟点（"7点或者8点"）：第二个起只接受前面仅隔着"或者/还是/到"等连接词的；
    // 没写时段的钟点沿用上一个钟点的时段，第一个沿用句中第一个时段词。
    private fun takeClocks(s: Scanner): List<ClockTime> {
        // Read before any cut, so a clock without its own period uses the first period word found
        // anywhere in the sentence.
        val firstPeriod = PERIOD_ANY.find(s.text)?.value ?: ""
        val clocks = ArrayList<ClockTime>()
        var lastPeriod = firstPeriod
        // Where the text after the previous clock's cut begins.
        var mark = 0
        while (clocks.size < 3) {
            val m = CLOCK.find(s.text) ?: break
            // For later clocks the gap is the text since the previous clock, with "|" dropped. So a
            // second clock is taken only when nothing but a connector word stands between them.
            val gap = s.text.substring(mark, m.range.first).replace("|", "")
            // CLOCK_GAP also accepts an empty gap, so "7点8点" makes two choices as well.
            if (clocks.isNotEmpty() && !CLOCK_GAP.matches(gap)) break
            val period = m.groupValues[1].ifEmpty { lastPeriod }
            lastPeriod = period
            var tailStart = m.range.last + 1
            CLOCK_APPROX_TAIL.find(s.text.substring(tailStart))?.let {
                // Only a tail right after the clock counts; "8点多" is cut as a whole, but the
                // minute stays 0.
                if (it.range.first == 0) tailStart += it.value.length // "8点多" "8点左右"
            }
            val clock = clockOf(m.groupValues[2].toInt(), minuteOf(m), period)
            // From the second clock on, the cut starts right after the previous clock, which also
            // removes the connector before it.
            val head = if (clocks.isEmpty()) m.range.first else mark
            if (clock != null) {
                // Trace for "7点或者8点": the first cut gives "|或者8点" with mark = 1. The gap "或者"
                // passes, and the cut from 1 gives "||" with mark = 2.
                s.text = s.text.replaceRange(head, tailStart, "|")
                mark = head + 1
                clocks.add(clock)
                continue
            }
            // 无效的第一个钟点（"凌晨25点半"）也挖掉，免得留作标签
            if (clocks.isEmpty()) s.text = s.text.replaceRange(m.range.first, tailStart, "|")
            // An invalid later clock ends the scan but stays in the text.
            break
        }
        return clocks
    }

    private val NEXT_WEEKDAY = Regex("下个?周([①②③④⑤⑥⑦])")
    private val THIS_WEEKDAY = Regex("(?:这个?|本)?周([①②③④⑤⑥⑦])")
    private val MONTH_DAY = Regex("(\\d{1,2})月(\\d{1,2})(?:号|日)")
    private val DAY_ONLY = Regex("(\\d{1,2})(?:号|日)")
    /**
     * Group 3 is the minute part. Group 4 holds "N分", and group 5 holds bare minutes as in "8点30",
     * which must not be followed by a digit, "点", "时" or ":".
     */
    private val CLOCK = Regex("(凌晨|早上|早晨|清晨|一早|上午|中午|下午|傍晚|晚上|夜里|夜间|深夜|半夜)?(\\d{1,2})(?:点|时|:)(半|1刻|3刻|(\\d{1,2})分|(\\d{1,2})(?![\\d点时:]))?")
    private val CLOCK_SHORT = Regex("(凌晨|早上|早晨|清晨|一早|上午|中午|下午|傍晚|晚上|夜里|夜间|深夜|半夜)(\\d{1,2})(?![\\d分个])")
    private val CLOCK_GAP = Regex("(?:或者|或是|还是|或|到|至)?")
    /**
     * "多1点" comes before "多" so the whole tail is consumed.
     */
    private val CLOCK_APPROX_TAIL = Regex("多1点|多|来钟|左右|前后")
    private val NOON = Regex("中午")
    private val PERIOD_ANY = Regex("(凌晨|早上|早晨|清晨|一早|上午|中午|下午|傍晚|晚上|夜里|夜间|深夜|半夜)")

    private fun minuteOf(m: MatchResult): Int = when {
        m.groupValues[3] == "半" -> 30
        m.groupValues[3] == "1刻" -> 15
        m.groupValues[3] == "3刻" -> 45
        m.groupValues[4].isNotEmpty() -> m.groupValues[4].toInt()
        m.groupValues[5].isNotEmpty() -> m.groupValues[5].toInt()
        else -> 0
    }

    private fun clockOf(rawHour: Int, minute: Int, period: String): ClockTime? {
        // A raw hour of 24 is accepted and mapped to 0.
        if (minute !in 0..59 || rawHour !in 0..24) return null
        val h0 = if (rawHour == 24) 0 else rawHour
        val (hour, definite, dayOffset) = clockParts(h0, period)
        if (hour !in 0..23) return null
        return ClockTime(hour, minute, definite, dayOffset)
    }

    /**
     * Examples: with no period, 7 gives (7, false, 0) and 15 gives (15, true, 0). "下午3" gives 15.
     * "中午1" gives 13. "凌晨12" gives 0.
     */
    private data class ClockParts(val hour: Int, val definite: Boolean, val dayOffset: Int)

    // 按时段词换算成 24 小时制；definite 为 false 表示上午/下午不确定（没说时段的 1–11 点），
    // 晚上 12 点、晚上 0–5 点记作次日钟点
    private fun clockParts(h: Int, period: String): ClockParts = when (period) {
        "" -> ClockParts(h, h == 0 || h >= 12, 0)
        "凌晨" -> if (h == 12) ClockParts(0, true, 0) else ClockParts(h, true, 0)
        "上午", "一早", "早上", "早晨", "清晨" -> ClockParts(h, true, 0)
        "下午", "傍晚" -> if (h in 1..11) ClockParts(h + 12, true, 0) else ClockParts(h, true, 0)
        "中午" -> when (h) { in 1..3 -> ClockParts(h + 12, true, 0); 0 -> ClockParts(12, true, 0); else -> ClockParts(h, true, 0) }
        "晚上", "夜里", "夜间", "深夜", "半夜" -> when {
            // "晚上8" gives 20. With "半夜", 8 skips this branch and stays 8. Hours 13–23 fall to the
            // last branch unchanged.
            h in 6..11 && period != "半夜" -> ClockParts(h + 12, true, 0)
            // "晚上12" gives 0 with dayOffset 1, so the result lands on the next day.
            h == 12 -> ClockParts(0, true, 1)
            h in 0..5 -> ClockParts(h, true, 1)
            else -> ClockParts(h, true, 0)
        }
        else -> ClockParts(h, h == 0 || h >= 12, 0)
    }

    private fun dayOfWeek(token: String): Int {
        val idx = "①②③④⑤⑥⑦".indexOf(token)
        if (idx >= 0) return idx + 1
        // Digits are clamped to 1..7; any other token gives 7.
        return token.toIntOrNull()?.coerceIn(1, 7) ?: 7
    }

    // 相对时间：单位前可带"过"，后可带"后/以后/之后"；分组 1 和最后一组是这两个标记
    private fun relative(unit: String): Regex = Regex("(过)?$unit((?:后|以后|之后))?")

    // 没有"过"也没有"后"时不算相对时间（"两小时"可能只是时长）
    private fun requireMarker(m: MatchResult, value: Int): Int? {
        // Group 1 is the optional "过". The last group is the optional after-suffix, because
        // relative() wraps each unit pattern in both.
        val before = m.groups[1]?.value.orEmpty()
        val after = m.groupValues.last()
        if (before.isEmpty() && after.isEmpty()) return null
        return value
    }

    /**
     * Order matters. Hours-plus-minutes comes first, so "1小时30分钟后" gives 90 instead of 60, and
     * "个半" beats the plain-hours form. The last entry takes a bare "N分" that needs the
     * after-suffix, and its lookbehind keeps it from matching the minute of "8点10分后".
     */
    private val RELATIVE_PATTERNS: List<Pair<Regex, (MatchResult) -> Int?>> = listOf(
        relative("(\\d{1,3})个?(?:小时|钟头)(\\d{1,2})分钟?") to { m: MatchResult ->
            requireMarker(m, m.groupValues[2].toInt() * 60 + m.groupValues[3].toInt())
        },
        relative("(\\d{1,3})个半(?:小时|钟头)") to { m: MatchResult ->
            requireMarker(m, m.groupValues[2].toInt() * 60 + 30)
        },
        relative("(\\d{1,3})个?(?:小时|钟头)") to { m: MatchResult ->
            requireMarker(m, m.groupValues[2].toInt() * 60)
        },
        relative("半个?(?:小时|钟头)") to { m: MatchResult -> requireMarker(m, 30) },
        relative("(\\d)刻钟") to { m: MatchResult -> requireMarker(m, m.groupValues[2].toInt() * 15) },
        relative("(\\d{1,4})分钟") to { m: MatchResult -> requireMarker(m, m.groupValues[2].toInt()) },
        Regex("(?<![\\d点时:])(\\d{1,4})分$AFTER") to { m: MatchResult -> m.groupValues[1].toInt() },
    )
}
