/*
 * Defines the two kinds an alarm can be.
 */
package com.galvono.app.alarm

enum class AlarmType {
    ALARM,
    REMINDER,
    ;

    companion object {
        /**
         * Names match case-insensitively, and unrecognized text falls back to ALARM.
         */
        fun fromStorage(value: String): AlarmType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: ALARM
    }
}
