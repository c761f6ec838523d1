package com.galvono.app.alarm

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 可靠度档位与 HANDOFF 的交班旗。主进程和 :keeper 进程都会读写，所以不走 SharedPreferences
 * （各进程各有缓存），每次都直接读文件；每个值一个文件，写时先写临时文件再改名。
 */
object AlarmReliabilityStore {
    private const val TAG = "AlarmReliabilityStore"
    private const val MODE_FILE = "alarm_reliability_mode"
    private const val HANDED_OFF_FILE = "alarm_reliability_handed_off"

    /** An unset or unreadable value reads as [AlarmReliability.APP]. */
    fun get(context: Context): AlarmReliability {
        val name = read(context, MODE_FILE) ?: return AlarmReliability.APP
        return AlarmReliability.entries.firstOrNull { it.name == name } ?: AlarmReliability.APP
    }

    fun set(context: Context, mode: AlarmReliability) = write(context, MODE_FILE, mode.name)

    /** Whether HANDOFF pushed alarms to the system clock that have not been taken back yet. */
    fun handedOff(context: Context): Boolean = read(context, HANDED_OFF_FILE) == "true"

    fun setHandedOff(context: Context, handedOff: Boolean) =
        write(context, HANDED_OFF_FILE, handedOff.toString())

    private fun read(context: Context, name: String): String? {
        val file = File(context.applicationContext.filesDir, name)
        if (!file.exists()) return null
        return runCatching { file.readText(Charsets.UTF_8).trim() }
            .onFailure { Log.e(TAG, "read $name failed", it) }
            .getOrNull()
    }

    @Synchronized
    private fun write(context: Context, name: String, value: String) {
        val dir = context.applicationContext.filesDir
        val file = File(dir, name)
        // The temp name carries the process id, so two processes never write the same temp file;
        // the rename replaces the value in one step for readers in either process.
        val tmp = File(dir, "$name.${android.os.Process.myPid()}.tmp")
        runCatching {
            tmp.writeText(value, Charsets.UTF_8)
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }.onFailure { Log.e(TAG, "write $name failed", it) }
    }
}
