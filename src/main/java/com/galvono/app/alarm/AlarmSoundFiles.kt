package com.galvono.app.alarm

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.galvono.app.R
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's own ringtones. Files live in app-private storage under
 * alarm-sounds/, indexed by index.json.
 *
 * Import copies the file, validates it, and only then records it in the index;
 * a rejected file is deleted again.
 */
class AlarmSoundFiles(context: Context) {
    data class Clip(val id: String, val name: String, val ext: String, val addedAtMillis: Long)

    data class Playback(val source: String, val gapMs: Long, val caption: String)

    data class DeleteResult(val alarms: Int, val resetDefault: Boolean)

    private val app = context.applicationContext
    private val dir = File(app.filesDir, "alarm-sounds")
    private val indexFile = File(dir, "index.json")
    private val store = AlarmStore.get(app)

    fun list(): List<Clip> {
        if (!indexFile.exists()) return emptyList()
        return runCatching {
            val json = JSONObject(indexFile.readText())
            // An index without "items" reads as empty.
            val items = json.optJSONArray("items") ?: JSONArray()
            (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                Clip(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    ext = item.getString("ext"),
                    addedAtMillis = item.optLong("addedAtMillis"),
                )
            }.sortedBy { it.addedAtMillis }
        }.getOrElse {
            // A broken index must not crash the picker. It empties; the files
            // themselves stay until delete().
            Log.w(TAG, "sound index unreadable", it)
            emptyList()
        }
    }

    fun nameOf(key: String): String = AlarmSoundRules.titleOf(key) { idKey ->
        val id = idKey.removePrefix("file:")
        // Reads the index on each call; an unknown id gives an empty name.
        list().firstOrNull { it.id == id }?.name.orEmpty()
    }

    /** null on success, otherwise the reason the file was rejected. */
    fun importClip(uri: Uri): String? {
        val clips = list()
        // The limit counts indexed clips and is checked before anything is copied.
        if (clips.size >= AlarmSoundRules.MAX_FILES) return "已有 20 条，删一条再加"

        val displayName = displayName(uri)
        val ext = extension(displayName, app.contentResolver.getType(uri))

        dir.mkdirs()
        val id = UUID.randomUUID().toString()
        val target = File(dir, "$id.$ext")

        // The copy is not in the index yet: a file we then reject never
        // appears in list().
        val copied = runCatching {
            (app.contentResolver.openInputStream(uri) ?: error("no stream")).use { input ->
                FileOutputStream(target).use { input.copyTo(it) }
            }
        }.isSuccess
        if (!copied) {
            target.delete()
            return "这段音频打不开"
        }

        val durationMs = durationMs(target)
        val quietStart = leadingQuiet(target)

        AlarmSoundRules.rejectImport(
            ext = ext,
            bytes = target.length(),
            durationMs = durationMs,
            leadingQuiet = quietStart == true,
        )?.let { reason ->
            target.delete()
            return reason
        }

        write(clips + Clip(id, AlarmSoundRules.cleanName(displayName), ext, System.currentTimeMillis()))
        return null
    }

    fun rename(id: String, raw: String): String? {
        val name = raw.trim()
        if (name.isEmpty()) return "名字不能为空"
        val clips = list()
        if (clips.none { it.id == id }) return "这段音频已经不在了"
        // Trimmed first, then cut to 12 characters.
        write(clips.map { if (it.id == id) it.copy(name = name.take(12)) else it })
        return null
    }

    suspend fun delete(id: String): DeleteResult {
        val key = "file:$id"

        // Fallback first, so nothing points at a missing pool entry afterwards.
        val onThis = store.list().filter { it.soundOwn && it.usesFileKey(key) }
        // Only alarms with their own sound are cleared here; inheriting alarms follow the default,
        // which is reset below.
        for (alarm in onThis) store.mutate(alarm.id) { it.clearedSound() }

        val data = AlarmDefaultSoundStore.get(app)
        // Only a default of kind "file" is reset; a daily pick of this clip finds the file gone
        // and picks again at ring time.
        val resetDefault = data.kind == "file" && data.soundKey == key
        if (resetDefault) AlarmDefaultSoundStore.set(app, AlarmSound())

        val clips = list()
        clips.firstOrNull { it.id == id }?.let { File(dir, "${it.id}.${it.ext}").delete() }
        write(clips.filter { it.id != id })

        return DeleteResult(onThis.size, resetDefault)
    }

    /**
     * Resolve the tone for [item] to a playable source, the gap between
     * repeats and a caption. A key whose file is gone resolves to an empty
     * source.
     */
    suspend fun prepare(item: AlarmItem, isSnooze: Boolean): Playback {
        val clips = list()
        val default = AlarmDefaultSoundStore.get(app)
        val sound = item.ringSound(default)

        // A snooze reuses the key saved when the day was frozen; while that key is blank, it
        // freezes like a first ring.
        var key = if (isSnooze && sound.kind == "daily" && sound.dailySnoozeKey.isNotBlank()) {
            sound.dailySnoozeKey
        } else if (sound.kind == "daily") {
            freezeDaily(item, sound, clips)
        } else if (sound.kind == "system") {
            ""
        } else {
            sound.soundKey
        }

        var source = sourceOf(key, clips)
        // A blank key means the system default and passes through with a null source; any other
        // key without a source, such as an unknown builtin, rings nothing.
        if (key.isNotBlank() && source == null) {
            // A picked file may have been deleted between opening the alarm and
            // firing it. Ring nothing rather than something they never chose.
            return Playback("", 0L, "")
        }
        val caption = if (sound.kind == "daily" && key.isNotBlank()) "今天的铃声 · ${nameOf(key)}" else ""
        // An empty source stands for the system default tone.
        return Playback(source.orEmpty(), AlarmSoundRules.gapMillis(key), caption)
    }

    /** null when the key has no playable source. */
    fun sourceOfKey(key: String): String? = sourceOf(key, list())

    private suspend fun freezeDaily(item: AlarmItem, sound: AlarmSound, clips: List<Clip>): String {
        // ISO date in the device's default zone, so the daily pick turns over at local midnight.
        val date = LocalDate.now().toString()
        val pool = AlarmSoundRules.pool(sound.dailyIncludeCustom, clips.map { it.id })
        var fresh = AlarmSoundRules.refreshDaily(sound, item.id, date, pool)

        // The fresh pick itself must still exist. A picked file that has been
        // deleted since is a broken pick: drop it from the pool and pick again.
        val pickKey = fresh.dailyPickKey
        // Only file: picks are checked here; a builtin: pick is kept as is.
        val snoozeKey = if (pickKey.startsWith("file:") && sourceOf(pickKey, clips) == null) {
            val discarded = pickKey
            val healed = pool.filterNot { it == discarded }
            AlarmSoundRules.pickKey(item.id, date, healed, discarded).also {
                fresh = fresh.copy(dailyPickKey = it)
            }
        } else {
            pickKey
        }
        // In both branches snoozeKey equals the final dailyPickKey, so a snooze rings the same
        // tone as today's pick.
        fresh = fresh.copy(dailySnoozeKey = snoozeKey)

        // Store only when something changed, so later rings on the same day do not write again.
        if (fresh != sound) {
            store.mutate(item.id) { current ->
                // An alarm with its own sound keeps the whole frozen sound; one
                // that inherits only records today's pick.
                if (current.soundOwn) {
                    current.withSound(fresh).copy(soundOwn = true)
                } else {
                    current.copy(
                        dailyPickDate = fresh.dailyPickDate,
                        dailyPickKey = fresh.dailyPickKey,
                        dailySnoozeKey = fresh.dailySnoozeKey,
                    )
                }
            }
        }
        return fresh.dailyPickKey
    }

    private fun AlarmItem.usesFileKey(key: String): Boolean =
        (soundKind == "file" && soundKey == key) || (soundKind == "daily" && dailyPickKey == key)

    private fun sourceOf(key: String, clips: List<Clip>): String? {
        if (key.startsWith("builtin:")) {
            val raw = rawId(key.removePrefix("builtin:")) ?: return null
            return "android.resource://${app.packageName}/$raw"
        }
        if (key.startsWith("file:")) {
            val id = key.removePrefix("file:")
            val clip = clips.firstOrNull { it.id == id } ?: return null
            val file = File(dir, "${clip.id}.${clip.ext}")
            // The index entry can outlive its file; a missing file counts as no source.
            return if (file.exists()) file.absolutePath else null
        }
        // System default (or anything unknown) has no source here.
        return null
    }

    private fun write(clips: List<Clip>) {
        dir.mkdirs()
        val items = JSONArray()
        clips.forEach {
            items.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("ext", it.ext)
                    .put("addedAtMillis", it.addedAtMillis)
            )
        }
        // Write to a temp file and rename it over the index, so a crash loses
        // the update, never the whole list.
        val tmp = File(dir, "index.json.tmp")
        tmp.writeText(JSONObject().put("items", items).toString())
        // renameTo can fail on some filesystems; the copy then overwrites the index in place and
        // the temp file is removed.
        if (!tmp.renameTo(indexFile)) {
            tmp.copyTo(indexFile, overwrite = true)
            tmp.delete()
        }
    }

    private fun rawId(id: String): Int? = when (id) {
        "baobao" -> R.raw.alarm_baobao
        "doudou" -> R.raw.alarm_doudou
        "parcel" -> R.raw.alarm_parcel
        "tainan" -> R.raw.alarm_tainan
        "xiaosheng" -> R.raw.alarm_xiaosheng
        "boss" -> R.raw.alarm_boss
        "moji" -> R.raw.alarm_moji
        "yibu" -> R.raw.alarm_yibu
        "prize" -> R.raw.alarm_prize
        "quest" -> R.raw.alarm_quest
        "shile" -> R.raw.alarm_shile
        "qichuang" -> R.raw.alarm_qichuang
        "morning" -> R.raw.alarm_morning
        "daozhang" -> R.raw.alarm_daozhang
        else -> null
    }

    private fun displayName(uri: Uri): String {
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) return cursor.getString(0).orEmpty()
            }
        // Without a display name, the last URI segment stands in.
        return uri.lastPathSegment.orEmpty()
    }

    /** Prefer the name suffix, fall back to the mime type. */
    private fun extension(displayName: String, mime: String?): String {
        // No dot gives ""; "Song.MP3" gives "mp3".
        val fromName = displayName.substringAfterLast('.', "").lowercase()
        if (fromName in setOf("mp3", "m4a", "aac", "ogg", "wav")) return fromName

        val fromMime = when (mime?.lowercase()) {
            "audio/mpeg", "audio/mp3" -> "mp3"
            "audio/mp4", "audio/m4a" -> "m4a"
            "audio/aac" -> "aac"
            "audio/ogg", "application/ogg" -> "ogg"
            "audio/wav", "audio/x-wav", "audio/wave" -> "wav"
            else -> null
        }
        // An unrecognized suffix is still returned, e.g. "tone.flac" with an unknown mime gives
        // "flac", and rejectImport judges it.
        return fromMime ?: fromName
    }

    private fun durationMs(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // 0 when the duration is absent or not a number; rejectImport decides what that means.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            // release() may throw; that must not hide the result.
            runCatching { retriever.release() }
        }
    }

    /**
     * Whether the start of the decoded audio is quiet, as judged by
     * AlarmSoundRules.leadingIsQuiet. Decodes at most sampleRate * 2 samples
     * or 1.5 s of wall time; null when it cannot tell.
     */
    private fun leadingQuiet(file: File): Boolean? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            var track = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val candidate = extractor.getTrackFormat(i)
                // Only the first audio track is checked.
                if (candidate.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    track = i
                    format = candidate
                    break
                }
            }
            if (track < 0 || format == null) return null
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null

            extractor.selectTrack(track)
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            // This throws if the format has no sample rate; the catch turns that into null.
            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // Channels are not separated, so with interleaved stereo this covers about 1 s and
            // mono about 2 s; at 44100 Hz it is 88200 shorts, or 176400 bytes.
            val needed = sampleRate * 2 // 16-bit samples to collect
            val window = ArrayList<Short>(needed)
            val info = MediaCodec.BufferInfo()
            val deadline = System.currentTimeMillis() + 1500 // a broken file must not hang import
            var inputDone = false

            while (window.size < needed && System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    // A 5 ms wait, so the deadline is rechecked often.
                    val inputIndex = codec.dequeueInputBuffer(5000)
                    if (inputIndex >= 0) {
                        val input = codec.getInputBuffer(inputIndex) ?: return null
                        val size = extractor.readSampleData(input, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = codec.dequeueOutputBuffer(info, 5000)
                if (outputIndex >= 0) {
                    val output = codec.getOutputBuffer(outputIndex)
                    if (output != null) {
                        // Decoded output is read as little-endian 16-bit PCM.
                        output.order(ByteOrder.LITTLE_ENDIAN)
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        while (output.remaining() >= 2 && window.size < needed) {
                            window.add(output.short)
                        }
                    }
                    codec.releaseOutputBuffer(outputIndex, false)
                    // A clip shorter than the window ends here with fewer samples.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // No decoded samples means no verdict.
            if (window.isEmpty()) return null
            return AlarmSoundRules.leadingIsQuiet(window.toShortArray(), sampleRate)
        } catch (_: Exception) {
            return null // unknown is not guilty
        } finally {
            // Each release runs on its own, so one failing does not skip the others.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    private companion object {
        const val TAG = "AlarmSoundFiles"
    }
}
