/*
 * Defines ringtone choices as prefixed string keys, builds the daily rotation pool, picks one key
 * per alarm per day, vets imported audio and derives row titles. For daily rotation, pool supplies
 * the candidates, refreshDaily or withIncludeCustom decide whether a new pick is needed, and
 * pickKey turns stableIndex into a key. Nothing is stored here: every method works only on its
 * arguments and returns new AlarmSound copies.
 */
package com.galvono.app.alarm

/**
 * 闹钟铃声的键与规则。
 * 铃声选择键空间：系统默认 / 内置 builtin:id / 导入 file:id / 每日轮换 daily。
 */
object AlarmSoundRules {

    const val KIND_SYSTEM = "system"
    const val KIND_BUILTIN = "builtin"
    const val KIND_FILE = "file"
    const val KIND_DAILY = "daily"

    const val BUILTIN_PREFIX = "builtin:"
    const val FILE_PREFIX = "file:"

    /** 导入条数上限、单文件大小上限、时长上限。 */
    const val MAX_FILES = 20
    /**
     * 20 MiB is 20,971,520 bytes, and three minutes is 180,000 ms.
     */
    const val MAX_BYTES = 20L * 1024 * 1024
    const val MAX_DURATION_MS = 3 * 60_000L

    /** 内置台词：id、显示名、朗读文本。 */
    val builtins = listOf(
        BuiltinSound("daozhang", "到账一百万", "支付宝到账一百万。"),
        BuiltinSound("prize", "中奖啦", "恭喜你中奖了，奖品是今天还得起床。"),
        BuiltinSound("boss", "老板来电", "老板说再睡五分钟也行。骗你的，起来。"),
        BuiltinSound("parcel", "快递到了", "您的快递已到门口，再不拿就被邻居拆了。"),
        BuiltinSound("quest", "使命召唤", "世界需要你，但要先把被子掀开。"),
        BuiltinSound("morning", "早上好", "早上好。水烧上了，牙也该刷了。"),
        BuiltinSound("doudou", "豆豆叫你起床了", "豆豆叫你起床了。"),
        BuiltinSound("moji", "赶紧起别墨迹", "赶紧起，别墨迹。"),
        BuiltinSound("qichuang", "起床了", "起床了。"),
        BuiltinSound("baobao", "宝宝喊床闹钟", "宝宝喊你起床。"),
        BuiltinSound("yibu", "意不意外", "意不意外，开不开心。"),
        BuiltinSound("shile", "你已经死了", "你已经死了。"),
        BuiltinSound("tainan", "我太难了", "我太难了。"),
        BuiltinSound("xiaosheng", "卡通反派笑声", "卡通反派哈哈笑。")
    )

    /**
     * Returns null for an unknown id, and titleOf then shows its fallback label.
     */
    fun builtin(id: String): BuiltinSound? = builtins.find { it.id == id }

    // ── 键的构造 ───────────────────────────────────────
    fun builtinKey(id: String): String = BUILTIN_PREFIX + id

    /**
     * 每日轮换候选池：内置全员，可选再并上 file 键。系统默认不进池。
     */
    fun pool(includeCustom: Boolean, fileIds: List<String>): List<String> = buildList {
        // Built-in keys come first, in list order, so reordering builtins changes which key a
        // given alarm gets on a given date.
        addAll(builtins.map { builtinKey(it.id) })
        if (includeCustom) addAll(fileIds.map { FILE_PREFIX + it })
    }

    // ── 每日轮换：每闹钟独立日抽 ──────────────────────────
    /**
     * 非 daily 或空池原样返回。同一天且已选键仍在池中则保持不变，
     * 否则按闹钟 id 与日期重新抽选，并尽量避开前一次的键。
     */
    fun refreshDaily(sound: AlarmSound, alarmId: Long, today: String, pool: List<String>): AlarmSound {
        if (sound.kind != KIND_DAILY || pool.isEmpty()) return sound
        // A pick stays fixed for the rest of the day unless its key has left the pool, for example
        // after an import is deleted.
        if (sound.dailyPickDate == today && sound.dailyPickKey in pool) return sound
        // Passing the old key makes a new day avoid repeating the previous pick where possible.
        val key = pickKey(alarmId, today, pool, sound.dailyPickKey)
        return sound.copy(dailyPickDate = today, dailyPickKey = key)
    }

    /**
     * 切换“含我的导入音频”开关。关闭时若当天已选的是导入音频，则从内置池重抽。
     */
    fun withIncludeCustom(sound: AlarmSound, include: Boolean, alarmId: Long, today: String): AlarmSound {
        val updated = sound.copy(dailyIncludeCustom = include)
        if (updated.kind != KIND_DAILY) return updated
        if (!include && updated.dailyPickDate == today &&
            updated.dailyPickKey.startsWith(FILE_PREFIX)) {
            // The day's pick is redrawn from the built-in-only pool with no previous key to avoid;
            // the date stays the same.
            return updated.copy(dailyPickKey = pickKey(alarmId, today, pool(false, emptyList()), ""))
        }
        return updated
    }

    /** 按闹钟 id 与日期稳定取下标；候选≥2 时若撞上前一次键则顺延一格。 */
    fun pickKey(alarmId: Long, date: String, pool: List<String>, previous: String): String {
        if (pool.isEmpty()) return ""
        val n = pool.size
        val idx = stableIndex(alarmId, date, n)
        // With n=3 and idx=1 matching previous, this returns pool[2]. With idx=2 it wraps to
        // pool[0]. A single-entry pool returns that key even if it repeats.
        return if (n >= 2 && pool[idx] == previous) pool[(idx + 1).mod(n)] else pool[idx]
    }

    /** 由闹钟 id 与日期字符串算出的稳定哈希，对 size 取模；size ≤ 0 时为 0。 */
    fun stableIndex(alarmId: Long, date: String, size: Int): Int {
        if (size <= 0) return 0
        // Long overflow wraps silently, and the result depends only on alarmId and the date's
        // characters, so equal inputs always give the same index.
        var h = 1125899906842597L * 31 + alarmId
        for (ch in date) h = h * 31 + ch.code
        // Masking off the sign bit keeps the remainder in 0 until size.
        return ((h and Long.MAX_VALUE) % size).toInt()
    }

    // ── 入场门禁 ───────────────────────────────────────
    /**
     * 返回中文拒因，null 表示可导入：格式 / 超体积 / 打不开 / 时长 / 开头静音。
     */
    fun rejectImport(
        ext: String,
        bytes: Long,
        durationMs: Long,
        leadingQuiet: Boolean
    ): String? {
        val lowerExt = ext.lowercase()
        // Checks run in a fixed order, so a wrong format is reported before size. The extension is
        // compared without case.
        if (lowerExt !in ALLOWED_EXT) return "请选一段音频"
        if (bytes > MAX_BYTES) return "这个文件超过 20MB"
        // Size is checked before this line, so only zero or negative values reach this rejection.
        if (bytes <= 0 || durationMs <= 0) return "这段音频打不开"
        if (durationMs < 500) return "这段音频太短了，请换一段长一点的"
        if (durationMs > MAX_DURATION_MS) return "请换一段 3 分钟以内的"
        if (leadingQuiet) return "开头太静了，闹钟会晚才响"
        return null
    }

    /** 前 2 秒采样 RMS 低于 2%（约 −34dB）算开头静音。空数组或采样率无效按静音算。 */
    fun leadingIsQuiet(samples: ShortArray, sampleRate: Int): Boolean {
        if (samples.isEmpty() || sampleRate <= 0) return true
        // At 44,100 Hz the window is 88,200 samples. Shorter clips are measured in full, and n is
        // at least 1 here.
        val n = minOf(samples.size, sampleRate * 2)
        var sum = 0.0
        for (i in 0 until n) {
            val v = samples[i] / 32768.0
            sum += v * v
        }
        // Example: if every sample is 500, then 500/32768 ≈ 0.015, which is below 0.02, so the
        // clip counts as quiet.
        return kotlin.math.sqrt(sum / n) < 0.02
    }

    // ── 命名与标题 ─────────────────────────────────────
    /** 导入默认名：原名去掉扩展名，截短 12 字；空名落「未命名」。 */
    fun cleanName(raw: String): String {
        // "song.mp3" gives "song". With no dot the whole string is kept, and ".mp3" becomes blank
        // and falls back to the default name. The 12-character limit counts UTF-16 units.
        val base = raw.substringBeforeLast('.').trim()
        val name = if (base.isBlank()) "未命名" else base
        return if (name.length <= 12) name else name.take(12)
    }

    /** 行标题：内置显示台词名、导入显示命名、系统显示「系统默认」。 */
    fun titleOf(key: String, fileName: (String) -> String = { "" }): String = when {
        // fileName receives the full key with its prefix. The default lambda returns blank, so
        // imports then show the fallback label.
        key.startsWith(BUILTIN_PREFIX) -> builtin(key.removePrefix(BUILTIN_PREFIX))?.name ?: "搞怪"
        key.startsWith(FILE_PREFIX) -> fileName(key).ifBlank { "我的音频" }
        else -> "系统默认"
    }

    /** 有存储字段时用存储值；否则非系统类铃声（内置、导入、每日轮换）视为自带声音。 */
    fun ownsSound(hasField: Boolean, stored: Boolean, kind: String): Boolean =
        if (hasField) stored
        else kind == KIND_BUILTIN || kind == KIND_FILE || kind == KIND_DAILY

    /** 内置铃声重复播放间隔（毫秒），其余为 0。 */
    fun gapMillis(key: String): Long = if (key.startsWith(BUILTIN_PREFIX)) 1000L else 0

    /**
     * Entries have no leading dot and match the lowercased extension.
     */
    private val ALLOWED_EXT = setOf("mp3", "m4a", "aac", "ogg", "wav")
}
