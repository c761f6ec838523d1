/*
 * Moves the six sound fields between an AlarmItem and an AlarmSound, and chooses the sound that
 * actually rings: the item's own sound when soundOwn is set, otherwise the global default.
 * clearedSound resets the kind to "system" and blanks the other fields.
 */
package com.galvono.app.alarm

/** 取出 [AlarmItem] 上的铃声字段，只搬字段、不加工。 */
fun AlarmItem.toSound(): AlarmSound = AlarmSound(
    kind = soundKind,
    soundKey = soundKey,
    dailyIncludeCustom = dailyIncludeCustom,
    dailyPickDate = dailyPickDate,
    dailyPickKey = dailyPickKey,
    dailySnoozeKey = dailySnoozeKey,
)

/** 把铃声的六个字段写回提醒。 */
fun AlarmItem.withSound(sound: AlarmSound): AlarmItem = copy(
    soundKind = sound.kind,
    soundKey = sound.soundKey,
    dailyIncludeCustom = sound.dailyIncludeCustom,
    dailyPickDate = sound.dailyPickDate,
    dailyPickKey = sound.dailyPickKey,
    dailySnoozeKey = sound.dailySnoozeKey,
)

/**
 * 这条提醒实际响的铃声。独占就用自己那份，否则跟全局默认；全局默认是每天随机时，
 * 接上提醒自己的那份抽取状态。
 */
fun AlarmItem.ringSound(defaultSound: AlarmSound): AlarmSound =
    if (soundOwn) {
        // soundOwn wins, so defaultSound is ignored entirely.
        toSound()
    } else if (defaultSound.kind != "daily") {
        // A default that is not daily carries no per-item pick state, so it is returned as is.
        defaultSound
    } else {
        // A daily default keeps its kind and pool flag but takes this item's pick date and keys,
        // so each item keeps its own draw.
        defaultSound.copy(
            dailyPickDate = dailyPickDate,
            dailyPickKey = dailyPickKey,
            dailySnoozeKey = dailySnoozeKey,
        )
    }

/** 回到跟全局默认：取消独占并清空全部铃声字段。 */
fun AlarmItem.clearedSound(): AlarmItem = copy(
    soundOwn = false,
    soundKind = "system",
    soundKey = "",
    dailyIncludeCustom = false,
    dailyPickDate = "",
    dailyPickKey = "",
    dailySnoozeKey = "",
)
