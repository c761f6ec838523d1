/*
 * Repeat rules; fromStorage matches names case-insensitively, falling back to Once for null or
 * unknown text.
 */
package com.galvono.app.dialogue

enum class RepeatRule {
    Once,
    Daily,
    Weekdays,
    Weekly,
    Monthly;

    companion object {
        fun fromStorage(value: String?): RepeatRule =
            entries.firstOrNull { it.name.equals(value, true) } ?: Once
    }
}
