/*
 * Runs the alarm list screen in a ComponentActivity and checks what each user step leaves in
 * AlarmStore, the sound stores and the Robolectric system shadows. The host rule registers the
 * activity and resets alarm test state before the Compose rule launches it. Each test then calls
 * open() and drives the UI through semantics nodes, waiting on store state or shown text because
 * saving and messages arrive asynchronously. For imported audio, pick() feeds a content URI, and
 * tag() registers media data under the tag string the copied file holds; the two custom shadows
 * turn a stored file path back into that tag.
 */
package com.galvono.app.ui.alarm

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.app.Application
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.alarm.AlarmAutostartStore
import com.galvono.app.alarm.AlarmDefaultSoundStore
import com.galvono.app.alarm.AlarmItem
import com.galvono.app.alarm.AlarmPermission
import com.galvono.app.alarm.AlarmReliability
import com.galvono.app.alarm.AlarmReliabilityStore
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmSoundRules
import com.galvono.app.alarm.AlarmStore
import com.galvono.app.alarm.AlarmTestSupport
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import com.galvono.testing.mainThreadAndroidComposeRule

/**
 * The "alarms" route as the user drives it: list and editor, readiness check, ringtones with preview,
 * own audio, and the reliability slider. The device's media parts are Robolectric's shadows: the media
 * player "plays" any source, and an imported file's duration and first samples are the ones the test registers
 * for the tag the file holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [AlarmScreensTest.TaggedRetriever::class, AlarmScreensTest.TaggedExtractor::class])
class AlarmScreensTest {
    /**
     * Is the one context that the store, the sound files and every shadow lookup below share.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 makes this run before the Compose rule launches the activity.
     * addActivityIfNotPresent lets Robolectric resolve ComponentActivity, and
     * AlarmTestSupport.reset clears state left by an earlier test.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            AlarmTestSupport.reset()
        }
    }

    /**
     * Launches ComponentActivity only after the host rule has registered it.
     */
    @get:Rule(order = 1) val rule = mainThreadAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use asks AlarmStore.get for the app's store instead of holding one from
     * construction.
     */
    private val store get() = AlarmStore.get(app)

    /**
     * The readiness test overwrites the static Build.MANUFACTURER, so it is put back to "unknown"
     * after every test to keep later tests from seeing it.
     */
    @After fun restoreBuild() = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "unknown")

    private fun open() {
        rule.setContent { AlarmListScreen(onBack = {}) }
        rule.waitForIdle()
    }

    /**
     * Fails the test if what() is still false after 10 000 ms. Saves and snackbar-style messages
     * finish asynchronously, so assertions wait through this.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    /**
     * A substring match, so a message that only contains text counts, as with a prefix followed by
     * a time.
     */
    private fun waitForText(text: String) =
        waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the store's current list directly, with no suspension.
     */
    private fun items(): List<AlarmItem> = store.items.value

    /**
     * Clicks the first node described as 返回.
     */
    private fun back() = rule.onAllNodesWithContentDescription("返回").onFirst().performClick()

    /**
     * TALL keeps the whole list on screen, so nodes are found without scrolling.
     */
    @Test @Config(qualifiers = TALL)
    fun createEditSwitchDeleteAndRingTest() {
        open()
        rule.onNodeWithText("还没有闹钟", substring = true).assertExists()

        // New alarm: 08:00 through the system time picker, once, content 买菜.
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("添加闹钟").assertExists()
        // 点按修改 opens the platform TimePickerDialog, which is no Compose node, so it is driven
        // through ShadowDialog inside runOnIdle on the main thread.
        rule.onNodeWithText("点按修改").performClick()
        rule.runOnIdle {
            val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
            picker.updateTime(8, 0)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        rule.onNodeWithText("08:00").assertExists()
        // The editor has one text field, so hasSetTextAction finds the content field.
        rule.onNode(hasSetTextAction()).performTextInput("买菜")
        rule.onNodeWithText("保存").performClick()

        // Saving is asynchronous, so the store is polled before reading the new alarm.
        waitFor { items().size == 1 }
        val created = items().single()
        assertEquals(listOf(8, 0, "买菜"), listOf(created.hour, created.minute, created.label))
        // "Once" is stored as not repeating, and the trigger must lie in the future.
        assertTrue(created.enabled && !created.repeating && created.triggerAtMillis > System.currentTimeMillis())
        waitForText("已设闹钟：")
        rule.onNodeWithText("内容：买菜", substring = true).assertExists()
        rule.onNodeWithText("买菜 · 闹钟", substring = true).assertExists()
        // Saving also scheduled exactly one system alarm.
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)

        // Editing keeps the one alarm and replaces it.
        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("编辑闹钟").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("买菜和水果")
        rule.onNodeWithText("每天").performClick()
        rule.onNodeWithText("保存").performClick()
        waitFor { items().singleOrNull()?.label == "买菜和水果" }
        // The id is unchanged, so the edit replaced the alarm instead of adding a second one.
        assertEquals(created.id, items().single().id)
        assertTrue(items().single().repeating)
        waitForText("买菜和水果 · 闹钟 · ")

        // Switch off and on again.
        rule.onNode(isToggleable()).performClick()
        waitFor { !items().single().enabled }
        waitForText("买菜和水果已关闭")
        rule.onNode(isToggleable()).performClick()
        waitFor { items().single().enabled }
        waitForText("买菜和水果已打开")

        // Delete asks first; cancelling keeps it.
        rule.onNodeWithText("删除").performClick()
        // 取消 is limited to the dialog so another node with the same text cannot be clicked.
        rule.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        assertEquals(1, items().size)
        rule.onNodeWithText("删除").performClick()
        // 删除 is both the card's button and the dialog's confirm, so the dialog ancestor picks the
        // confirm.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitFor { items().isEmpty() }
        waitForText("已删除买菜和水果")

        // One-minute ring test.
        val before = System.currentTimeMillis()
        rule.onNodeWithText("1 分钟后响铃测试").performClick()
        waitFor { items().size == 1 }
        val test = items().single()
        assertEquals("响铃测试", test.label)
        // Accepts a trigger between 55 s and 125 s after the click, which holds one minute with
        // room for timing.
        assertTrue(test.triggerAtMillis in before + 55_000..before + 125_000)
        waitForText("已添加测试闹钟：")
        // Setup is not complete on this phone, so an add also lists what is left.
        rule.onNodeWithText("还有这些没设置", substring = true).assertExists()
    }

    @Test @Config(qualifiers = TALL)
    fun readinessCheckOpensEachStepAndTheAutostartGuide() {
        // Exact alarms and notifications are refused and a manufacturer is set, so the readiness
        // check lists the missing steps and shows the phone-specific autostart text.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        open()

        rule.onNodeWithText(AlarmPermission.EXACT_ALARM.message).assertExists()
        rule.onNodeWithText("能不能按时响").assertExists()
        rule.onAllNodesWithText("这台是小米", substring = true).onFirst().assertExists()

        // Notifications are asked for at run time; a refusal leads to the app's notification settings.
        rule.onNodeWithText("允许通知").performClick()
        // The runtime request is captured here and then answered with PERMISSION_DENIED, as a user
        // refusal would be.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        rule.runOnIdle {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // nextStartedActivity removes the intent it returns, so each click below is checked
        // against its own intent.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        rule.onNodeWithText("开启精确闹钟").performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("忽略电池优化").performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("允许显示在其他应用上层").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("打开手机里的后台运行").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Without exact alarms nothing can be set.
        rule.onNodeWithText("1 分钟后响铃测试").performClick()
        waitForText("没有设置成功：")
        assertTrue(items().isEmpty())

        // The autostart guide is confirmed by hand.
        rule.onNodeWithText("我已在手机设置里打开").performClick()
        // The hand confirmation is stored, not only shown.
        assertTrue(AlarmAutostartStore.isOpened(app))
        rule.onNodeWithText("手机后台运行", substring = true).assertExists()

        // The user grants the rest in the system pages and comes back: the screen checks again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ShadowSettings.setCanDrawOverlays(true)
        notifications.setNotificationsEnabled(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Stepping back to STARTED and then to RESUMED runs onResume again, which is when the
        // screen checks the permissions anew.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("这台手机已按能响来设置")
        rule.onNodeWithText(AlarmPermission.EXACT_ALARM.message).assertDoesNotExist()
    }

    /**
     * NATIVE graphics makes drawing the decor view produce real pixels for the thumb check.
     */
    @Test @Config(qualifiers = TALL) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun reliabilitySliderStoresTheChosenLevel() {
        open()
        rule.onNodeWithText("高级功能").performClick()
        // Sets the slider to 3, the value that the store records as SURE.
        rule.onNodeWithContentDescription("到点怎么响").performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        waitFor { AlarmReliabilityStore.get(app) == AlarmReliability.SURE }
        rule.onNodeWithContentDescription("到点怎么响")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, AlarmReliability.SURE.title))
        // The white thumb moves to the last tick, at the track's right end.
        rule.waitForIdle()
        val track = rule.onNodeWithContentDescription("到点怎么响").fetchSemanticsNode().boundsInWindow
        val window = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        // Samples the pixel 16 dp inside the track's right end, on its vertical centre, which is
        // white only if the thumb sits at the last tick.
        val end = track.right - with(rule.density) { 16.dp.toPx() }
        assertEquals(android.graphics.Color.WHITE, screen.getPixel(end.toInt(), track.center.y.toInt()))
    }

    @Test @Config(qualifiers = TALL)
    fun defaultAndPerAlarmRingtonesWithPreview() {
        // Every media player created gets its shadow recorded, so players.last() is the newest
        // preview.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val first = AlarmSoundRules.builtins[0]
        val second = AlarmSoundRules.builtins[1]
        open()

        // Default: daily random, then a builtin; each choice is stored and previewed.
        rule.onNodeWithText("手机闹钟声").performClick()
        rule.onNodeWithText("闹钟铃声").assertExists()
        rule.onNodeWithText("每天随机").performClick()
        // Choosing 每天随机 stores kind "daily".
        assertEquals("daily", AlarmDefaultSoundStore.get(app).kind)
        rule.onNodeWithText(first.name).performClick()
        rule.waitForIdle()
        assertEquals(AlarmSoundRules.builtinKey(first.id), AlarmDefaultSoundStore.get(app).soundKey)
        val preview = players.last()
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.state)
        // A builtin key resolves to an android.resource URI of this package, and the preview must
        // play exactly that source.
        val source = AlarmSoundFiles(app).sourceOfKey(AlarmSoundRules.builtinKey(first.id))!!
        assertTrue(source.startsWith("android.resource://${app.packageName}/"))
        assertEquals(DataSource.toDataSource(app, Uri.parse(source)), preview.dataSource)
        back()
        rule.waitForIdle()
        // Leaving the screen stops the preview.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, preview.state)
        rule.onNodeWithText(first.name).assertExists()

        // A new alarm follows the default; its own choice is kept for it alone.
        rule.onNodeWithText("添加").performClick()
        // An alarm that follows the default shows the default's name with the 默认 prefix.
        rule.onNodeWithText("默认 · ${first.name}").assertExists()
        rule.onNodeWithText("保存").performClick()
        waitFor { items().size == 1 }
        // soundOwn false means the alarm follows the default sound.
        assertFalse(items().single().soundOwn)
        waitForText("闹钟 · 仅一次 · ${first.name}")

        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("默认 · ${first.name}").performClick()
        rule.onNodeWithText("默认铃声").assertExists()
        // The pick applies to this alarm alone; the default stays on first, as the final assertion
        // checks.
        rule.onNodeWithText(second.name).performClick()
        back()
        rule.onNodeWithText(second.name).assertExists()
        rule.onNodeWithText("保存").performClick()
        waitFor { items().single().soundOwn }
        assertEquals(AlarmSoundRules.builtinKey(second.id), items().single().soundKey)
        assertEquals(1, items().size)
        waitForText("闹钟 · 仅一次 · ${second.name}")
        assertEquals(AlarmSoundRules.builtinKey(first.id), AlarmDefaultSoundStore.get(app).soundKey)
    }

    @Test
    fun importOwnAudioWithItsChecksRenameAndDelete() {
        // Registers an audio/mpeg decoder that copies input to output, so the registered bytes
        // come out unchanged as decoded samples.
        ShadowMediaCodec.addDecoder("audio/mpeg", ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
        // Sets up four cases: 300 ms is too short, 181 s is over three minutes, all-zero samples
        // are too quiet, and 12 000 passes.
        tag("short", durationMs = 300)
        tag("long", durationMs = 181_000)
        tag("quiet", durationMs = 5_000, sample = 0)
        tag("loud", durationMs = 5_000, sample = 12_000)
        open()
        rule.onNodeWithText("手机闹钟声").performClick()

        // notes.txt is refused although its tag would pass every audio check.
        pick("notes.txt", "tag:loud")
        waitForText("请选一段音频")
        // A null content gives 21 MB of zeros, above the 20 MB limit.
        pick("big.mp3", null)
        waitForText("这个文件超过 20MB")
        pick("short.mp3", "tag:short")
        waitForText("这段音频太短了")
        pick("long.mp3", "tag:long")
        waitForText("请换一段 3 分钟以内的")
        pick("quiet.mp3", "tag:quiet")
        waitForText("开头太静了，闹钟会晚才响")
        val files = AlarmSoundFiles(app)
        // None of the refused picks left a stored clip.
        assertTrue(files.list().isEmpty())

        // The loud tag passes every check, so this file is kept.
        pick("起床歌.mp3", "tag:loud")
        waitForText("起床歌")
        val clip = files.list().single()
        rule.onNodeWithText("开头太静了", substring = true).assertDoesNotExist()

        // Rename keeps at most 12 characters.
        rule.onAllNodesWithContentDescription("更多").onFirst().performScrollTo().performClick()
        rule.onNode(hasText("重命名") and hasAnyAncestor(isPopup())).performClick()
        // Types 14 characters, and the stored name keeps the first 12.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("一二三四五六七八九十甲乙丙丁")
        rule.onNodeWithText("存").performClick()
        waitForText("一二三四五六七八九十甲乙")
        assertEquals("一二三四五六七八九十甲乙", files.list().single().name)

        // It becomes the default and one alarm's own tone; deleting it puts both back on the default.
        rule.onNodeWithText("一二三四五六七八九十甲乙").performScrollTo().performClick()
        assertEquals("file:${clip.id}", AlarmDefaultSoundStore.get(app).soundKey)
        // Adds an alarm an hour ahead at 09:00 and gives it this clip as its own sound directly
        // through the store.
        val own = AlarmTestSupport.insert(app, System.currentTimeMillis() + 3_600_000L, 9, 0).let {
            runBlocking { store.update(it.copy(soundOwn = true, soundKind = "file", soundKey = "file:${clip.id}")) }
        }
        rule.onAllNodesWithContentDescription("更多").onFirst().performScrollTo().performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isPopup())).performClick()
        rule.onNodeWithText("删掉").performClick()
        // Deleting the clip moved one alarm back to the default and reset the default to the
        // phone's alarm sound.
        waitForText("已改回默认铃声的闹钟：1 个。默认铃声已改回手机闹钟声")
        rule.onNodeWithText("一二三四五六七八九十甲乙").assertDoesNotExist()
        assertTrue(files.list().isEmpty())
        assertEquals("system", AlarmDefaultSoundStore.get(app).kind)
        assertFalse(runBlocking { store.get(own.id) }!!.soundOwn)

        // With 20 clips the import row is off.
        rule.onNodeWithText("从手机选择一段音频").assertHasClickAction()
        back()
        val dir = File(app.filesDir, "alarm-sounds")
        // Writes 20 entries straight into the clip index; reopening the ringtone screen reads
        // them.
        val entries = (1..20).joinToString(",") { """{"id":"c$it","name":"段$it","ext":"mp3","addedAtMillis":$it}""" }
        File(dir, "index.json").writeText("""{"items":[$entries]}""")
        rule.onNodeWithText("手机闹钟声").performClick()
        rule.onNodeWithText("段20").assertExists()
        // At 20 clips the import row loses its click action.
        rule.onNodeWithText("从手机选择一段音频").assertHasNoClickAction()
    }

    /** The device's part for a file holding "tag:[name]": its duration and its first decoded samples. */
    private fun tag(name: String, durationMs: Long, sample: Int? = null) {
        // Metadata and tracks are keyed by the string "tag:name", which the custom shadows resolve
        // a stored file back to.
        val source = DataSource.toDataSource("tag:$name")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        if (sample != null) {
            // 32 000 bytes are 16 000 little-endian 16-bit samples, 2 s of mono audio at 8 kHz,
            // each equal to sample. For 12 000 (0x2EE0) the low byte is 0xE0 and the high byte is
            // 0x2E.
            val pcm = ByteArray(32_000) { i -> if (i % 2 == 0) (sample and 0xff).toByte() else (sample shr 8).toByte() }
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mpeg", 8_000, 1), pcm)
        }
    }

    /** The file picker's part: the user picks [name]; a null [content] is a 21 MB file. */
    private fun pick(name: String, content: String?) {
        // Uri.encode lets names with Chinese characters and dots sit in the path.
        val uri = Uri.parse("content://com.galvono.test.files/audio/${Uri.encode(name)}")
        // The supplier gives a new stream on each open of the URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) {
            if (content != null) ByteArrayInputStream(content.toByteArray()) else ZeroStream(21L * 1024 * 1024)
        }
        rule.onNodeWithText("从手机选择一段音频").performScrollTo().performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // The click must have launched ACTION_OPEN_DOCUMENT for a result, which is answered with
        // the URI as if the user chose it.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * Yields left zero bytes and then -1, without allocating the whole size.
     */
    private class ZeroStream(private var left: Long) : InputStream() {
        override fun read(): Int = if (left-- > 0) 0 else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // n is the smaller of len and what is left, so left 10 with len 8192 gives 10.
            val n = minOf(len.toLong(), left).toInt()
            b.fill(0, off, off + n)
            left -= n
            return n
        }
    }

    /** Reads a stored file by the tag it holds, so the registered metadata applies to whatever name it got. */
    @Implements(MediaMetadataRetriever::class)
    class TaggedRetriever : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun setDataSource(path: String) = super.setDataSource(tagOf(path))
    }

    @Implements(MediaExtractor::class)
    class TaggedExtractor : ShadowMediaExtractor() {
        @Implementation
        override fun setDataSource(path: String) = super.setDataSource(tagOf(path))
    }

    companion object {
        /** Tall enough that the whole list shows; a dialog with a text field freezes with a size qualifier (robolectric#8460). */
        const val TALL = "w420dp-h2400dp"

        /**
         * Returns the trimmed text of an existing file of at most 64 bytes, such as an imported
         * copy holding "tag:loud". A missing or larger file keeps its path.
         */
        fun tagOf(path: String): String {
            val file = File(path)
            if (!file.exists() || file.length() > 64) return path
            return file.readText().trim()
        }
    }
}
