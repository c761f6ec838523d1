/*
 * Keeps the alarm list in a JSON file in the app's files directory and publishes it through a
 * StateFlow. Every change takes the mutex, loads the file once on first use, builds a new list and
 * hands it to commitLocked. commitLocked sorts the list by trigger time, writes it through a
 * temporary file and only then publishes it. The loaded flag, nextId and the published list are
 * shared state that is changed only under the mutex. snapshot is the exception: it reads the file
 * directly, without the lock or the in-memory copy.
 */
package com.galvono.app.alarm

import android.content.Context
import android.util.Log
import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class AlarmStore(context: Context) {
  private val mutex = Mutex()
  private val file = File(context.applicationContext.filesDir, "alarms.json")
  private val _items = MutableStateFlow<List<AlarmItem>>(emptyList())
  private var loaded = false
  private var nextId = 1L

  val items: StateFlow<List<AlarmItem>> = _items.asStateFlow()

  companion object {
    private const val TAG = "AlarmStore"
    @Volatile private var instance: AlarmStore? = null

    // Double-checked singleton that holds only the application context, so the instance does not
    // keep an Activity alive.
    fun get(context: Context): AlarmStore {
      return instance ?: synchronized(this) {
        instance ?: AlarmStore(context.applicationContext).also { instance = it }
      }
    }
  }

  suspend fun ensureLoaded() = withContext(Dispatchers.IO) {
    mutex.withLock { ensureLoadedLocked() }
  }

  suspend fun list(): List<AlarmItem> {
    ensureLoaded()
    return _items.value
  }

  suspend fun get(id: Long): AlarmItem? = list().firstOrNull { it.id == id }

  suspend fun insert(item: AlarmItem): AlarmItem = withContext(Dispatchers.IO) {
    mutex.withLock {
      ensureLoadedLocked()
      // An id of 0 asks for a new one. With nextId 5, id 0 is stored as 5 and nextId becomes 6. An
      // explicit id 9 raises nextId to 10, and an explicit id that already exists replaces that
      // entry.
      val id = if (item.id == 0L) nextId++ else item.id
      if (id >= nextId) nextId = id + 1
      val stored = item.copy(id = id)
      // Removing the old entry first keeps ids unique; the list order is restored by the sort in
      // commitLocked.
      val next = _items.value.filterNot { it.id == id } + stored
      commitLocked(next)
      stored
    }
  }

  /**
   * Works as an upsert, so updating an id that is absent adds it instead of failing.
   */
  suspend fun update(item: AlarmItem): AlarmItem = insert(item)

  suspend fun mutate(id: Long, block: (AlarmItem) -> AlarmItem): AlarmItem? = withContext(Dispatchers.IO) {
    mutex.withLock {
      ensureLoadedLocked()
      // An unknown id returns null without writing the file.
      val old = _items.value.firstOrNull { it.id == id } ?: return@withLock null
      // Copying the id back stops the block from moving the entry to another id.
      val updated = block(old).copy(id = id)
      commitLocked(_items.value.map { if (it.id == id) updated else it })
      updated
    }
  }

  suspend fun delete(id: Long) = withContext(Dispatchers.IO) {
    mutex.withLock {
      ensureLoadedLocked()
      // Writes the file even when no entry matched the id.
      commitLocked(_items.value.filterNot { it.id == id })
    }
  }

  suspend fun setEnabled(id: Long, enabled: Boolean): AlarmItem? = mutate(id) { it.copy(enabled = enabled) }

  /**
   * The file is written before the flow is set, so a failed write throws and observers never see a
   * list that was not saved.
   */
  private fun commitLocked(items: List<AlarmItem>) {
    val sorted = items.sortedBy { it.triggerAtMillis }
    writeLocked(sorted)
    _items.value = sorted
  }

  private fun ensureLoadedLocked() {
    // loaded is set only after a read completes, so a read that throws is tried again on the next
    // call.
    if (loaded) return
    val (items, nextIdValue) = readLocked()
    nextId = nextIdValue
    _items.value = items.sortedBy { it.triggerAtMillis }
    loaded = true
  }

  /**
   * Returns null for a missing or unparseable file and, unlike readLocked, leaves that file in
   * place.
   */
  fun snapshot(): List<AlarmItem>? {
    if (!file.exists()) return null
    return try {
      parse(file.readText(Charsets.UTF_8)).first
    } catch (e: Exception) {
      Log.e(TAG, "snapshot unreadable", e)
      null
    }
  }

  private fun readLocked(): Pair<List<AlarmItem>, Long> {
    if (!file.exists()) return emptyList<AlarmItem>() to 1L
    return try {
      parse(file.readText(Charsets.UTF_8))
    } catch (e: Exception) {
      // An unreadable file is set aside under a timestamped name, the store starts empty with
      // nextId 1, and the next commit writes a fresh file.
      val bad = File(file.parentFile, "alarms.json.corrupt-${System.currentTimeMillis()}")
      Log.e(TAG, "alarms.json unreadable, moved to ${bad.name}", e)
      file.renameTo(bad)
      emptyList<AlarmItem>() to 1L
    }
  }

  private fun parse(text: String): Pair<List<AlarmItem>, Long> {
    val root = JSONObject(text)
    val array = root.optJSONArray("items") ?: JSONArray()
    val items = (0 until array.length()).map { index -> array.getJSONObject(index).toAlarmItem() }
    val maxId = items.maxOfOrNull { it.id } ?: 0L
    val declaredNext = root.optLong("nextId", maxId + 1L)
    // nextId never falls to or below a stored id. For ids 2 and 7 with a declared nextId of 4 the
    // result is 8; an empty file with no nextId gives 1.
    return items to maxOf(declaredNext, maxId + 1L, 1L)
  }

  private fun writeLocked(items: List<AlarmItem>) {
    val arr = JSONArray()
    items.forEach { arr.put(it.toJson()) }
    val root = JSONObject()
      .put("version", 2)
      .put("nextId", nextId)
      .put("items", arr)
    // The text is written to a temporary file first, so the real file is replaced whole; when an
    // atomic move fails it falls back to copying.
    val tmp = File(file.parentFile, "alarms.json.tmp")
    tmp.writeText(root.toString(), Charsets.UTF_8)
    try {
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: Exception) {
      Log.w(TAG, "atomic replace failed, copying", e)
      tmp.copyTo(file, overwrite = true)
      tmp.delete()
    }
  }

  /**
   * A null onceDate is stored as JSON null, which toAlarmItem checks with isNull.
   */
  private fun AlarmItem.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("triggerAtMillis", triggerAtMillis)
    .put("hour", hour)
    .put("minute", minute)
    .put("label", label)
    .put("enabled", enabled)
    .put("repeatRule", repeatRule.name)
    .put("weekdaysMask", weekdaysMask)
    .put("type", type.name)
    .put("createdAtMillis", createdAtMillis)
    .put("dayOfMonth", dayOfMonth)
    .put("onceDate", onceDate ?: JSONObject.NULL)
    .put("snoozeUntilMillis", snoozeUntilMillis)
    .put("soundOwn", soundOwn)
    .put("soundKind", soundKind)
    .put("soundKey", soundKey)
    .put("dailyIncludeCustom", dailyIncludeCustom)
    .put("dailyPickDate", dailyPickDate)
    .put("dailyPickKey", dailyPickKey)
    .put("dailySnoozeKey", dailySnoozeKey)

  private fun JSONObject.toAlarmItem(): AlarmItem {
    val rule = RepeatRule.fromStorage(optString("repeatRule"))
    val trigger = optLong("triggerAtMillis")
    val storedMask = optInt("weekdaysMask")
    // A Weekly alarm stored with mask 0 takes the weekday of its trigger time in the device's zone
    // (ISO numbering, Monday is 1). A Weekdays rule always uses the fixed mask, whatever was
    // stored.
    val mask = when {
      rule == RepeatRule.Weekly && storedMask == 0 && trigger > 0 -> Recurrence.bit(Instant.ofEpochMilli(trigger).atZone(ZoneId.systemDefault()).dayOfWeek.value)
      rule == RepeatRule.Weekdays -> Recurrence.WEEKDAYS_MASK
      else -> storedMask
    }
    // Missing fields fall back to defaults: enabled is true, createdAtMillis is the load time, and
    // a blank soundKind becomes "system".
    return AlarmItem(
      id = optLong("id"),
      triggerAtMillis = trigger,
      hour = optInt("hour"),
      minute = optInt("minute"),
      label = optString("label", "闹钟"),
      enabled = optBoolean("enabled", true),
      repeatRule = rule,
      weekdaysMask = mask,
      type = AlarmType.fromStorage(optString("type")),
      createdAtMillis = optLong("createdAtMillis", System.currentTimeMillis()),
      dayOfMonth = optInt("dayOfMonth"),
      onceDate = if (isNull("onceDate")) null else optString("onceDate").ifBlank { null },
      snoozeUntilMillis = optLong("snoozeUntilMillis"),
      soundOwn = AlarmSoundRules.ownsSound(has("soundOwn"), optBoolean("soundOwn"), optString("soundKind", "system").ifBlank { "system" }),
      soundKind = optString("soundKind", "system").ifBlank { "system" },
      soundKey = optString("soundKey"),
      dailyIncludeCustom = optBoolean("dailyIncludeCustom", false),
      dailyPickDate = optString("dailyPickDate"),
      dailyPickKey = optString("dailyPickKey"),
      dailySnoozeKey = optString("dailySnoozeKey")
    )
  }
}
