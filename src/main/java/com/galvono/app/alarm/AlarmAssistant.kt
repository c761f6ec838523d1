package com.galvono.app.alarm

import android.content.Context
import com.galvono.app.YimuApp
import com.galvono.app.dialogue.AlarmDialogue
import com.galvono.app.dialogue.AlarmDraft
import com.galvono.app.dialogue.AlarmSampleCapture
import com.galvono.app.dialogue.ClockTime
import com.galvono.app.dialogue.DialogueAction
import com.galvono.app.dialogue.DialogueChoice
import com.galvono.app.dialogue.DialogueIntent
import com.galvono.app.dialogue.DialogueTurn
import com.galvono.app.dialogue.IntentParser
import com.galvono.app.dialogue.ModelIntentMapper
import com.galvono.app.dialogue.Pending
import com.galvono.app.dialogue.RuleIntentInterpreter
import com.galvono.core.model.AlarmSampleRequest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the alarm-dialogue state and translates [DialogueAction]s into real scheduling calls.
 */
class AlarmAssistant private constructor(private val context: Context) {

    enum class Tone { Asking, Working, Success, Info, Error }

    data class QuickFix(val label: String, val alarmId: Long, val hour: Int, val minute: Int)

    data class UiState(
        val message: String,
        val tone: Tone,
        val choices: List<DialogueChoice> = emptyList(),
        // A permission that has to be granted first.
        val permission: AlarmPermission? = null,
        // Show the button that opens the alarm list.
        val showListButton: Boolean = false,
        // Non-null means this latest success can be undone with one tap.
        val undoAlarmId: Long? = null,
        // One-tap fix for an ambiguous hour.
        val quickFix: QuickFix? = null,
        // Alarm setup is not complete yet.
        val remindSetup: Boolean = false,
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs work
     * at once when called on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private val dialogue = AlarmDialogue()
    private val store = AlarmStore.get(context)
    private val scheduler = AlarmScheduler.get(context)

    internal val _ui = MutableStateFlow<UiState?>(null)
    val ui: StateFlow<UiState?> = _ui.asStateFlow()

    internal var pending: Pending? = null
    private var sessionId: String? = null   // one sitting of the dialogue, shared by its turns
    private var turnIndex: Int = 0
    /**
     * The last question asked, sent with the next turn's sample.
     */
    private var priorAsk: String = ""
    private var autoHide: Job? = null

    // The action waiting for a permission, and where the next completion sample goes: the
    // session and turn after the turn that created or modified an alarm.
    private var waitingForPermission: DialogueAction? = null
    private var repairSession: String? = null
    private var repairTurn: Int = 0

    /** A sample to hand to the uploader, plus whether the sentence was an alarm command. */
    private data class HandleResult(
        val handled: Boolean,
        val sample: AlarmSampleRequest?,
    )

    /** What an action did, as recorded in the sample. */
    private data class Executed(
        val outcome: String,
        val reply: String,
        val finalDraft: AlarmDraft?,
        val awaitPermission: Boolean,
    )

    /** Handles [text]; if it is not an alarm command, it is handed to [onSearch]. */
    fun submit(text: String, onSearch: (String) -> Unit) {
        scope.launch {
            // Turns run one at a time under the mutex, since handle reads and writes the dialogue
            // fields. The upload happens after the lock is released.
            val result = mutex.withLock { handle(text) }
            // Outside the lock.
            AlarmSampleUploader.offer(context, result.sample)
            // Not an alarm command: pass the text on as a search.
            if (!result.handled) onSearch(text)
        }
    }

    /**
     * A choice that turns out to be a search is not passed on anywhere.
     */
    fun choose(choice: DialogueChoice) = submit(choice.utterance) {}

    /**
     * Clearing pending makes the next sentence start a new session; the session id and turn index
     * are left as they are.
     */
    fun close() {
        pending = null
        waitingForPermission = null
        autoHide?.cancel()
        _ui.value = null
    }

    /**
     * If an action is waiting for a permission and that permission is now granted, runs the
     * action; otherwise shows what is still missing.
     */
    fun retryAfterPermission() {
        scope.launch {
            val sample = mutex.withLock {
                // With nothing waiting, the sample is null and nothing is shown.
                val action = waitingForPermission ?: return@withLock null
                val missing = AlarmPermissions.missing(context)
                if (missing == null) {
                    waitingForPermission = null
                    // A retried action that succeeds is recorded as a completion of the session
                    // that created it.
                    completionSample(execute(action, ""))
                } else {
                    // Still missing: say so.
                    show(UiState(missing.message, Tone.Error, permission = missing))
                    null
                }
            }
            AlarmSampleUploader.offer(context, sample)
        }
    }

    fun undo(alarmId: Long) {
        scope.launch {
            mutex.withLock {
                scheduler.delete(alarmId)
                show(UiState("已撤销", Tone.Info), autoHideMs = HIDE_SHORT)
            }
        }
    }

    /**
     * One-tap fix for an ambiguous hour: moves the alarm to the quick fix's time.
     */
    fun applyQuickFix(fix: QuickFix) {
        scope.launch {
            val sample = mutex.withLock {
                // If the alarm was deleted meanwhile, nothing happens and no sample is made.
                val alarm = store.get(fix.alarmId) ?: return@withLock null
                val patched = AlarmDraft(
                    time = ClockTime(fix.hour, fix.minute, true),
                )
                // Only the schedule comes from the fix; the rest is merged from the stored alarm.
                val merged = AlarmDialogue.mergeChange(
                    alarm, patched, System.currentTimeMillis(), ZoneId.systemDefault(),
                )
                completionSample(execute(DialogueAction.Modify(alarm.id, merged), ""))
            }
            AlarmSampleUploader.offer(context, sample)
        }
    }

    private suspend fun handle(text: String): HandleResult {
        // A pending question older than two minutes no longer counts; without one, a new
        // session starts.
        val zone = ZoneId.systemDefault()
        val live = pending?.takeIf { System.currentTimeMillis() - it.createdAtMillis <= 120_000 }
        if (live == null) {
            sessionId = UUID.randomUUID().toString()
            turnIndex = 0
            priorAsk = ""
        }
        // Covers a live pending question when no session id has been set yet.
        val sid = sessionId ?: UUID.randomUUID().toString().also { sessionId = it }
        // Read before dialogue.handle overwrites priorAsk, so the sample records the question this
        // sentence answered, not the one it raises.
        val thisTurnIndex = turnIndex
        val askBefore = priorAsk

        // Local rules first. The model is asked only when no question is pending and
        // IntentParser says the rules need it; an Unknown from the model never replaces a
        // known rule intent.
        val ruleIntent = RuleIntentInterpreter.interpret(text)
        // The model is never consulted while a question is pending, so an answer to a question
        // always goes through the dialogue rules.
        val modelIntent = if (live == null && IntentParser.needsModel(text, ruleIntent)) {
            // A model Unknown is dropped only when the rules found something; if both are Unknown
            // it is kept and passed on.
            askModel(text, zone)?.takeUnless {
                it == DialogueIntent.Unknown && ruleIntent != DialogueIntent.Unknown
            }
        } else null

        val existing = store.list()
        val turn = dialogue.handle(
            text = text,
            pending = pending,
            alarms = existing,
            nowMillis = System.currentTimeMillis(),
            zone = zone,
            modelIntent = modelIntent,
        )
        pending = turn.pending
        // While waiting for an answer, the NEXT turn needs to see the question it asked.
        if (turn.pending != null) priorAsk = turn.reply

        // A search is not an alarm command: close an asking or working bubble and let the
        // caller search.
        if (turn.action is DialogueAction.Search) {
            // Only transient bubbles are closed; a success, info or error bubble stays visible
            // while the search runs.
            if (_ui.value?.tone == Tone.Asking) close()
            else if (_ui.value?.tone == Tone.Working) close()
            return HandleResult(handled = false, sample = null)
        }

        // It is an alarm command from here; show the dialogue bubble.
        turnIndex = thisTurnIndex + 1
        return if (turn.action is DialogueAction.None) {
            val asking = turn.pending != null
            show(
                UiState(turn.reply, if (asking) Tone.Asking else Tone.Info, turn.choices),
                autoHideMs = if (asking) 120_000L else HIDE_LONG,
            )
            TtsHelper.speak(context, turn.reply)
            val sample = spokenSample(
                text, askBefore, live, modelIntent, turn,
                outcome = if (asking) "asked" else "failed",
                reply = turn.reply, finalDraft = null, zone = zone, session = sid, index = thisTurnIndex,
            )
            HandleResult(handled = true, sample = sample)
        } else {
            val executed = execute(turn.action, turn.reply)
            // The next completion sample continues this session after this turn.
            if (executed.awaitPermission || executed.outcome == "created" ||
                executed.outcome == "modified"
            ) {
                repairSession = sid
                repairTurn = thisTurnIndex + 1
            }
            val sample = spokenSample(
                text, askBefore, live, modelIntent, turn,
                outcome = executed.outcome,
                reply = executed.reply,
                finalDraft = executed.finalDraft,
                zone = zone, session = sid, index = thisTurnIndex,
            )
            HandleResult(handled = true, sample = sample)
        }
    }

    /** A sample for a handled turn; null if capturing it fails. */
    private fun spokenSample(
        text: String,
        ask: String,
        live: Pending?,
        modelIntent: DialogueIntent?,
        turn: DialogueTurn,
        outcome: String,
        reply: String,
        finalDraft: AlarmDraft?,
        zone: ZoneId,
        session: String,
        index: Int,
    ): AlarmSampleRequest? = try {
        AlarmSampleCapture.spoken(
            utterance = text,
            priorAsk = ask,
            pending = live,
            modelIntent = modelIntent,
            turn = turn,
            outcome = outcome,
            reply = reply,
            finalDraft = finalDraft,
            phoneNow = phoneNow(zone),
            zone = zone.id,
            sessionId = session,
            turnIndex = index,
        )
    } catch (_: Throwable) {
        // A capture error drops the sample but never breaks the turn.
        null
    }

    /** A sample for a created or modified alarm in the repair session; null otherwise. */
    private fun completionSample(executed: Executed): AlarmSampleRequest? {
        // No sample unless an alarm was created or modified and a repair session is open.
        if (executed.outcome != "created" && executed.outcome != "modified") return null
        val draft = executed.finalDraft ?: return null
        val session = repairSession ?: return null
        // Post-increment: the first completion sample after a turn gets that turn's index plus
        // one, and later ones keep counting. The index is used up even if capture throws below.
        val index = repairTurn++
        val zone = ZoneId.systemDefault()
        return try {
            AlarmSampleCapture.completion(
                phoneNow = phoneNow(zone),
                zone = zone.id,
                sessionId = session,
                turnIndex = index,
                outcome = executed.outcome,
                reply = executed.reply,
                finalDraft = draft,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * ISO local date-time to the minute; toString leaves out seconds once they are zero.
     */
    private fun phoneNow(zone: ZoneId): String =
        LocalDateTime.now(zone)
            .truncatedTo(ChronoUnit.MINUTES).toString()

    /**
     * Asks the model to interpret [text] while a working bubble is shown. Returns `null` when
     * there is no repository, the call times out or the model did not answer ok; an accepted
     * answer becomes a [DialogueIntent] through [ModelIntentMapper].
     */
    private suspend fun askModel(text: String, zone: ZoneId): DialogueIntent? {
        // get keeps the application context, so this cast succeeds only when the application class
        // is YimuApp.
        val app = context as? YimuApp ?: return null
        val repository = app.repository ?: return null
        // Shows at most the first 20 UTF-16 chars of the sentence.
        show(UiState("正在理解「${text.take(20)}」…", Tone.Working))
        // The same minute-truncated time goes to the model and supplies the mapper's reference
        // date, so both work from one "now".
        val time = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES)
        // After 7.5 s this gives up with null, and the turn continues with the rule intent only;
        // a failed call (no network, server error) gives null the same way.
        val response = withTimeoutOrNull(MODEL_TIMEOUT_MILLIS) {
            askModelResponse(repository, text, time, zone)
        }
        // Clear the working bubble unless something else replaced it meanwhile.
        if (_ui.value?.tone == Tone.Working) _ui.value = null
        // A missing or not-ok response yields null, the same as having no model.
        return if (response?.ok == true) ModelIntentMapper.map(response.intent, time.toLocalDate()) else null
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    private suspend fun execute(action: DialogueAction, reply: String): Executed {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        when (action) {
            is DialogueAction.Create -> {
                val draft = action.draft
                val resolution = AlarmTimeCalculator.resolve(draft, now, zone)
                if (resolution !is AlarmTimeCalculator.Resolution.Ok) {
                    return showError("时间不对，请再说一次")
                }
                val label = draft.label ?: AlarmFormat.defaultLabel(draft.type)
                when (val result = scheduler.create(AlarmScheduler.NewAlarm(resolution, draft.type, label))) {
                    is AlarmScheduler.Result.Ok -> {
                        val item = result.item
                        // An ambiguous hour gets a one-tap fix to the other half of the day.
                        val quickFix = if (resolution.ambiguousHour) {
                            // Flips to the other half of the day: 7 becomes 19, 19 becomes 7, 0
                            // becomes 12 and 12 becomes 0.
                            val other = if (item.hour < 12) item.hour + 12 else item.hour - 12
                            QuickFix(
                                label = "改成 " + AlarmFormat.hm(other, item.minute),
                                alarmId = item.id, hour = other, minute = item.minute,
                            )
                        } else null
                        val msg = AlarmFormat.confirmText(item, now, zone, resolution.ambiguousHour)
                        show(
                            UiState(
                                message = msg, tone = Tone.Success, showListButton = true,
                                undoAlarmId = item.id, quickFix = quickFix, remindSetup = setupStillMissing(),
                            ),
                            autoHideMs = HIDE_LONG,
                        )
                        TtsHelper.speak(context, AlarmFormat.spokenConfirm(item, now, zone))
                        // Records the draft as spoken, not the resolved alarm.
                        return Executed("created", msg, action.draft, awaitPermission = false)
                    }
                    // Failure: offer the missing permission or show the reason.
                    is AlarmScheduler.Result.Failed -> return onFailed(result, action)
                }
            }

            is DialogueAction.Modify -> {
                val current = store.get(action.id) ?: return showError("这个闹钟已经不在了")
                val r = AlarmTimeCalculator.resolve(action.draft, now, zone)
                if (r !is AlarmTimeCalculator.Resolution.Ok) {
                    return showError((r as? AlarmTimeCalculator.Resolution.Invalid)?.reason ?: "改后的时间不对，请换个时间")
                }
                val updated = AlarmScheduler.NewAlarm(r, current.type, current.label)
                when (val result = scheduler.replace(current.id, updated)) {
                    is AlarmScheduler.Result.Ok -> {
                        val item = result.item
                        // A modification offers no quick fix.
                        val msg = AlarmFormat.confirmText(item, now, zone)
                            .replaceFirst("已设", "已改为")
                        show(
                            UiState(msg, Tone.Success, showListButton = true, remindSetup = setupStillMissing()),
                            autoHideMs = HIDE_LONG,
                        )
                        TtsHelper.speak(context, "已修改，" + AlarmFormat.spokenConfirm(item, now, zone).removePrefix("好的，"))
                        return Executed(
                            "modified", msg, action.draft, awaitPermission = false,
                        )
                    }
                    is AlarmScheduler.Result.Failed -> return onFailed(result, action)
                }
            }

            is DialogueAction.Delete -> {
                // Ids no longer stored are skipped; the action fails only when none of them
                // remain.
                val targets = store.list().filter { it.id in action.ids }
                if (targets.isEmpty()) return showError("这些闹钟已经不在了")
                targets.forEach {
                    if (action.disableOnly) scheduler.setEnabled(it.id, false) else scheduler.delete(it.id)
                }
                val verb = if (action.disableOnly) "已关闭" else "已删除"
                val msg = if (targets.size == 1)
                    verb + "：" + AlarmDialogue.describe(targets.single(), now, zone)
                else
                    verb + " " + targets.size + " 个闹钟和提醒"
                show(UiState(msg, Tone.Success, showListButton = true), autoHideMs = HIDE_LONG)
                TtsHelper.speak(context, msg)
                return Executed(
                    if (action.disableOnly) "disabled" else "deleted",
                    msg, null, awaitPermission = false,
                )
            }

            is DialogueAction.Show -> {
                show(UiState(reply, Tone.Info, showListButton = true), autoHideMs = HIDE_LONG)
                // Only the text before the first "；" is spoken; without one, the whole reply is
                // spoken.
                TtsHelper.speak(context, reply.substringBefore("；"))
                return Executed("queried", reply, null, awaitPermission = false)
            }

            DialogueAction.Dismiss -> {
                // If an alarm is ringing, stop it through the ringing service; otherwise explain.
                return if (RingingRegistry.isRinging()) {
                    AlarmRingingService.send(context, AlarmIntents.ACTION_DISMISS)
                    val msg = "已关闭正在响的闹钟"
                    show(UiState(msg, Tone.Success), autoHideMs = HIDE_SHORT)
                    Executed("dismissed", msg, null, awaitPermission = false)
                } else {
                    val msg = "现在没有在响的闹钟。要删除闹钟可以说「取消明天七点的闹钟」"
                    show(UiState(msg, Tone.Info, showListButton = true), autoHideMs = HIDE_LONG)
                    Executed("failed", msg, null, awaitPermission = false)
                }
            }

            is DialogueAction.Snooze -> {
                return if (RingingRegistry.isRinging()) {
                    AlarmRingingService.send(context, AlarmIntents.ACTION_SNOOZE, minutes = action.minutes)
                    val msg = "好的，" + action.minutes + "分钟后再叫你"
                    show(UiState(msg, Tone.Success), autoHideMs = HIDE_SHORT)
                    TtsHelper.speak(context, msg)
                    Executed("snoozed", msg, null, awaitPermission = false)
                } else {
                    val msg = "现在没有在响的闹钟"
                    show(UiState(msg, Tone.Info), autoHideMs = HIDE_SHORT)
                    Executed("failed", msg, null, awaitPermission = false)
                }
            }

            is DialogueAction.Search, DialogueAction.None -> {
                // handle returns before execute for these, so here they only record a failure.
                return Executed("failed", reply, null, awaitPermission = false)
            }
        }
    }

    /** Whether alarm setup is still incomplete. */
    private fun setupStillMissing(): Boolean {
        val setup = AlarmSetup.current(context)
        return !setup.complete
    }

    /**
     * On create/modify failure: a missing permission gets a card and the action waits for
     * [retryAfterPermission]; any other failure is shown as an error.
     */
    private fun onFailed(
        reason: AlarmScheduler.Result.Failed,
        action: DialogueAction,
    ): Executed {
        val perm = reason.permission
        if (perm != null) {
            // Only the latest failed action is kept; retryAfterPermission runs it again with an
            // empty reply.
            waitingForPermission = action
            val msg = "还没设好：${reason.reason}。开启后点「继续设置」。"
            show(UiState(msg, Tone.Error, permission = perm))
            TtsHelper.speak(context, "还没设好，需要先开启" + perm.title)
            return Executed("failed", msg, null, awaitPermission = true)
        }
        return showError("没有设置成功：${reason.reason}")
    }

    private fun showError(message: String): Executed {
        show(UiState(message, Tone.Error), autoHideMs = HIDE_LONG)
        TtsHelper.speak(context, message)
        return Executed("failed", message, null, awaitPermission = false)
    }

    /**
     * Any earlier auto-hide timer is cancelled. Without autoHideMs, the state stays until it is
     * replaced or close() runs.
     */
    private fun show(state: UiState, autoHideMs: Long? = null) {
        autoHide?.cancel()
        _ui.value = state
        if (autoHideMs != null) {
            // Compared by identity so a timer from an older show never clears a newer state,
            // even one that is equal by value or was set directly on _ui.
            autoHide = scope.launch { hideAfterDelay(autoHideMs, state) }
        }
    }

    companion object {
        private const val HIDE_LONG = 25_000L
        private const val HIDE_SHORT = 6_000L

        // Upper bound for the model round trip.
        private const val MODEL_TIMEOUT_MILLIS = 7_500L

        /**
         * Double-checked locking. The application context is held so the singleton never keeps an
         * Activity alive.
         */
        @Volatile
        private var instance: AlarmAssistant? = null

        fun get(context: Context): AlarmAssistant =
            instance ?: synchronized(this) {
                instance ?: AlarmAssistant(context.applicationContext).also { instance = it }
            }
    }
}
