/*
 * Drives voice search by passing user actions and recognizer callbacks through the pure reduce
 * function, keeping the new state in Compose-observable properties, and running each returned
 * effect against the system recognizer, the cloud PCM recorder, the repository or the submit
 * callback. attach must run before engine effects do anything, and it opens a scope that refreshes
 * the engine catalog and follows stored preference changes; detach tears all of that down. Every
 * start, stop and cancel bumps one counter, engineGeneration, so posted runnables and in-flight
 * cloud requests holding an older token are ignored. The cloud availability flags set by
 * refreshEnginePreference decide what start offers the state machine.
 */
package com.galvono.app.voice

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galvono.core.repository.YimuRepository
import com.galvono.core.usage.UsageLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音搜索控制器：把引擎回调折叠为纯状态机事件，并把状态机返回的 [VoiceListenEffect]
 * 映射到系统识别引擎（[SystemSpeechRecognizer]）、云端录音识别与真正提交搜索的回调。
 *
 * 识别引擎由 [attach] 注入；未 attach 时 StartEngine 是无操作。
 *
 * StartEngine/StartCloudEngine 若发生在引擎回调派发中（[inEngineDispatch]），改为投到主线程
 * 下一条消息再执行。[engineGeneration] 让已排期的过期启动在停止/取消/重新开始后失效。
 */
internal class VoiceSearchController(
    private val appContext: Context,
    private val hasPermission: () -> Boolean,
    private val isEngineAvailable: () -> Boolean,
    /** 所固定的系统语音服务当前是否仍安装、可用；供 System 选择解析可用性。 */
    private val isPinnedEngineInstalled: (component: String?) -> Boolean,
    private val requestPermission: () -> Unit,
    private val onSubmit: (String) -> Unit,
    private val asrRepository: YimuRepository?,
    /** 持久化的引擎偏好存储；供 [refreshEnginePreference] 读取/回写。 */
    private val preferenceStore: VoiceEnginePreferenceStore? = null,
    /** 系统语音探测器；非空时 [refreshEnginePreference] 走真实检测生成 catalog。 */
    private val detector: VoiceEngineDetector? = null,
) {
    /**
     * Only dispatch and clearError replace this, so every change flows through the reducer or the
     * idle error reset.
     */
    var state: VoiceListenState by mutableStateOf(VoiceListenState())
        private set

    /** 云端识别说明文案，用于 UI 副标题（异步刷新）。 */
    var cloudCaption: String = "讯飞听写"

    /** 可用的云端识别服务商；未加载时为空。 */
    var cloudProviders: List<String> = emptyList()
        private set

    /**
     * Mirrors preference.choice whenever applyPreference runs.
     */
    var preferredEngine: VoiceAsrChoice by mutableStateOf(VoiceAsrChoice.Auto)

    /** 当前引擎偏好（选择 + 系统引擎组件）。 */
    var preference: VoiceEnginePreference by mutableStateOf(VoiceEnginePreference())
        private set

    /** 按当前手机检测出的可用引擎目录；[refreshEnginePreference] 填充。 */
    var catalog: VoiceEngineCatalog by mutableStateOf(VoiceEngineCatalog())
        private set

    /** 解析偏好时被回退到 Auto 时为真。 */
    var revertedToAuto: Boolean by mutableStateOf(false)
        private set

    /**
     * One recorder is shared: StartCloudEngine opens it, RecognizeCloud drains it with
     * stopAndTake, and CancelCloudEngine and detach cancel it.
     */
    private val recorder = CloudPcmRecorder()

    /**
     * This is a var because detach cancels the scope and a cancelled scope cannot launch again, so
     * attach builds a fresh one; Main.immediate keeps state writes on the main thread.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var engine: SystemSpeechRecognizer? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True only while onEngineEvent is dispatching; it makes start effects post to the next
     * main-thread message instead of restarting the recognizer inside its own callback.
     */
    private var inEngineDispatch = false

    /**
     * Each start effect takes the incremented value as its token, and stop, cancel and detach
     * increment it again. Example: StartEngine at 4 gets token 5; if CancelEngine runs before the
     * posted runnable, the counter becomes 6 and the runnable returns early.
     */
    private var engineGeneration = 0

    /** 云端状态或引擎目录已加载过；未加载时云端按可用处理。 */
    private var asrStatusLoaded = false

    /** 云端识别是否可用。 */
    var cloudFallbackAvailable: Boolean = false

    /** 绑定系统识别服务。 */
    fun attach(engine: SystemSpeechRecognizer) {
        this.engine = engine
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // 刷新一次引擎偏好（连带检测可用引擎）。
        scope.launch { refreshEnginePreference() }
        // 跟随存储中的偏好变更。
        scope.launch { preferenceStore?.preference?.collect { applyPreference(it) } }
    }

    /**
     * Bumping the generation and removing this handler's messages drops pending starts and
     * recorder retries before the scope, recorder and engine are released.
     */
    fun detach() {
        engineGeneration++
        mainHandler.removeCallbacksAndMessages(null)
        scope.cancel()
        recorder.cancel()
        engine?.destroy()
        engine = null
    }

    /** 同步偏好到观察态。 */
    fun applyPreference(value: VoiceEnginePreference) {
        preference = value
        preferredEngine = value.choice
    }

    /** 按当前偏好解析系统/云端可用性后开始听写。 */
    fun start(holdMode: Boolean) {
        // Auto asks for general availability, System needs a non-blank pinned component that is
        // still installed, and a cloud choice never uses the system engine.
        val choice = preference.choice
        val pinned = preference.systemComponent
        val serviceAvailable = when (choice) {
            VoiceAsrChoice.Auto -> isEngineAvailable()
            VoiceAsrChoice.System -> !pinned.isNullOrBlank() && isPinnedEngineInstalled(pinned)
            else -> false
        }
        val cloudAvailable = when (choice) {
            // Before any status load, Auto offers cloud only when no system engine exists.
            // Example: not loaded and no system engine gives true; once loaded with cloud disabled
            // it gives false.
            VoiceAsrChoice.Auto ->
                cloudFallbackAvailable || (!serviceAvailable && !asrStatusLoaded)
            VoiceAsrChoice.System -> false
            VoiceAsrChoice.Iflytek -> providerReady("iflytek")
            VoiceAsrChoice.Tencent -> providerReady("tencent")
        }
        // A cloud choice shows its own label; otherwise the caption sums up the loaded providers.
        val caption = if (choice.isCloud()) choice.label() else voiceCloudCaption(cloudProviders)
        // Uses the catalog label of the pinned component when it is listed, else the default
        // system label.
        val systemLabel = if (choice == VoiceAsrChoice.System) {
            catalog.systemEngines.firstOrNull { it.component == pinned }?.label ?: "系统听写"
        } else "系统听写"
        dispatch(
            VoiceListenEvent.StartRequested(
                holdMode = holdMode,
                hasPermission = hasPermission(),
                engineAvailable = serviceAvailable,
                cloudFallbackAvailable = cloudAvailable,
                cloudCaption = caption,
                preferredEngine = choice,
                pinnedSystemComponent = pinned,
                systemCaption = systemLabel,
            ),
        )
    }

    fun stop() = dispatch(VoiceListenEvent.StopRequested)

    fun cancel() = dispatch(VoiceListenEvent.CancelRequested)

    /** 权限申请结果回调。 */
    fun onPermissionResult(granted: Boolean) = dispatch(
        if (granted) VoiceListenEvent.PermissionGranted else VoiceListenEvent.PermissionDenied,
    )

    /** 空闲时清除错误提示。 */
    fun clearError() {
        // An error stays visible while a session is active and is cleared only once idle.
        if (state.phase == VoiceListenPhase.Idle && state.error != null) {
            state = state.copy(error = null)
        }
    }

    fun clearRevertedNotice() { revertedToAuto = false }

    /** 引擎回调入口，把引擎结果折叠进状态机。 */
    fun onEngineEvent(event: VoiceListenEvent) {
        inEngineDispatch = true
        // The finally block resets the flag even if dispatch throws; otherwise later start effects
        // would always be posted.
        try {
            dispatch(event)
        } finally {
            inEngineDispatch = false
        }
    }

    fun dispatch(event: VoiceListenEvent) {
        // State is assigned before effects run, so effects and their runnables read the new phase
        // and pinned component.
        val reduction = reduce(state, event)
        state = reduction.state
        reduction.effects.forEach { applyEffect(it) }
        recordVoiceOutcome(event, reduction)
    }

    /** 记录语音结果：引擎/云端仍在启动或识别时不记；提交查询的最终文本记成功，带错误的失败记失败。 */
    private fun recordVoiceOutcome(event: VoiceListenEvent, reduction: VoiceListenReduction) {
        // While the reduction still starts or runs recognition, for example when falling back from
        // system to cloud, the event is not a final outcome and nothing is logged.
        val starting = reduction.effects.any {
            it == VoiceListenEffect.StartEngine ||
                it == VoiceListenEffect.StartCloudEngine ||
                it == VoiceListenEffect.RecognizeCloud
        }
        if (starting) return
        when (event) {
            is VoiceListenEvent.FinalText ->
                if (reduction.effects.any { it is VoiceListenEffect.SubmitQuery }) {
                    // Success is logged only when the reducer turned the final text into a
                    // submitted query.
                    UsageLog.record("voice_result", mapOf("text" to event.text, "ok" to true))
                }
            is VoiceListenEvent.Failed ->
                if (state.error != null) UsageLog.record("voice_result", mapOf("ok" to false))
            else -> Unit
        }
    }

    private fun applyEffect(effect: VoiceListenEffect) = when (effect) {
        VoiceListenEffect.RequestPermission -> requestPermission()
        VoiceListenEffect.StartEngine -> {
            // The pinned component is used only for the System choice; otherwise null is passed to
            // engine.start.
            val token = ++engineGeneration
            val pinned = state.pinnedSystemComponent?.takeIf { state.preferredEngine == VoiceAsrChoice.System }
            val cn = pinned?.let { ComponentName.unflattenFromString(it) }
            val startOnly = Runnable {
                // The runnable may run one message later, so it checks again that its token is
                // current and the phase is still Listening.
                if (token != engineGeneration) return@Runnable
                if (state.phase != VoiceListenPhase.Listening) return@Runnable
                engine?.start(cn)
            }
            if (inEngineDispatch) mainHandler.post(startOnly) else startOnly.run()
        }
        VoiceListenEffect.StartCloudEngine -> {
            val token = ++engineGeneration
            // Checked before destroy: if a system engine was active, the microphone opens 280 ms
            // later, otherwise at once.
            val delayAfterEngineCancel = engine?.hasActiveEngine() == true
            val startCloudAttempt = Runnable {
                if (token != engineGeneration) return@Runnable
                engine?.destroy()
                startCloudRecorder(token, attempt = 0, initialDelayMs = if (delayAfterEngineCancel) 280L else 0L)
            }
            if (inEngineDispatch) mainHandler.post(startCloudAttempt) else startCloudAttempt.run()
        }
        VoiceListenEffect.StopEngine -> {
            engineGeneration++
            engine?.stop()
        }
        VoiceListenEffect.StopCloudEngine -> {
            // Only invalidates pending cloud starts; the recorder is left as is until
            // RecognizeCloud drains it.
            engineGeneration++
        }
        VoiceListenEffect.CancelEngine -> {
            engineGeneration++
            mainHandler.removeCallbacksAndMessages(null)
            engine?.destroy()
        }
        VoiceListenEffect.CancelCloudEngine -> {
            engineGeneration++
            recorder.cancel()
        }
        VoiceListenEffect.RecognizeCloud -> {
            val token = ++engineGeneration
            // Audio is taken on the main thread before the request, so the recorder is free again
            // right away.
            val audio = recorder.stopAndTake()
            val repo = asrRepository
            val pinnedProvider = state.preferredEngine.providerId()
            scope.launch {
                // A failed call (network, server, sign-in) is told apart from a recording with no words.
                var failure = VoiceError.NoMatch
                val recognized = try {
                    if (repo == null) {
                        null
                    } else {
                        withContext(Dispatchers.IO) {
                            recognizeCloudAudio(repo, audio, pinnedProvider)
                        }
                    }
                } catch (_: Throwable) {
                    failure = VoiceError.Network
                    null
                }
                // If a stop, cancel or new start happened during the request, the result is
                // dropped.
                if (token != engineGeneration) return@launch
                if (recognized.isNullOrBlank()) {
                    dispatch(VoiceListenEvent.Failed(failure))
                } else {
                    dispatch(VoiceListenEvent.FinalText(recognized))
                }
            }
        }
        is VoiceListenEffect.SubmitQuery -> onSubmit(effect.text)
    }


    /** 刷新云端说明文案与可用性；委托给 [refreshEnginePreference]。 */
    suspend fun refreshAsrStatus() = refreshEnginePreference()

    /**
     * 重新检测可用引擎 catalog，并按持久化偏好生成新的 [preference]（含静默回退）。
     * 无 detector 或检测不到 catalog 时退化为读云端 /asr/status。
     */
    suspend fun refreshEnginePreference() {
        val newCatalog = detector?.detect()
        // Without a detector or catalog, only the cloud status is read.
        if (newCatalog == null) {
            // 只更新云端说明文案与可用性。
            val status = runCatching { asrRepository?.asrStatus() }.getOrNull()
            cloudProviders = status?.providers ?: emptyList()
            cloudFallbackAvailable = status?.enabled == true
            cloudCaption = voiceCloudCaption(cloudProviders)
            asrStatusLoaded = true
            return
        }
        catalog = newCatalog
        cloudFallbackAvailable = newCatalog.cloudEnabled
        // Providers are the ids of selectable cloud options, and only while cloud is enabled.
        cloudProviders = if (newCatalog.cloudEnabled) {
            newCatalog.cloudOptions
                .filter { it.selectable }
                .mapNotNull { it.choice.providerId() }
        } else emptyList()
        cloudCaption = voiceCloudCaption(cloudProviders)
        asrStatusLoaded = true

        val stored = preferenceStore?.current() ?: preference
        val resolved = resolveVoiceEnginePreference(stored, newCatalog)
        revertedToAuto = resolved.revertedToAuto
        // Writes back only when a non-Auto choice was reverted, so the store then holds the
        // resolved preference.
        if (resolved.revertedToAuto && stored.choice != VoiceAsrChoice.Auto) {
            preferenceStore?.save(resolved.preference)
        }
        applyPreference(resolved.preference)
    }

    private fun providerReady(id: String): Boolean {
        // Before any load every provider counts as ready; only the stored names are lowercased, so
        // the ids passed in must already be lowercase.
        if (!asrStatusLoaded) return true
        if (!cloudFallbackAvailable) return false
        return id in cloudProviders.map { it.lowercase() }.toSet()
    }

    /** 以 Base64（NO_WRAP）编码 16 kHz PCM 后交给云端听写。 */
    private suspend fun recognizeCloudAudio(
        repo: YimuRepository,
        pcm: ByteArray,
        pinned: String?,
    ): String? {
        // NO_WRAP keeps line breaks out of the encoded payload.
        val encoded = Base64.encodeToString(pcm, Base64.NO_WRAP)
        return repo.recognizeIflytek(encoded, CloudPcmRecorder.SAMPLE_RATE, pinned).text
    }

    /**
     * 延迟起麦并在失败时重试：首次等待 initialDelayMs，之后每次 320ms，
     * 最多重试 2 次，仍失败则报 Unavailable。
     */
    private fun startCloudRecorder(
        token: Int,
        attempt: Int,
        initialDelayMs: Long = 280L,
    ) {
        // Attempt 0 waits initialDelayMs and retries wait 320 ms. Example with an active system
        // engine: 280, 320 and 320 ms give three tries, and a failure on the third reports
        // Unavailable.
        val delayMs = if (attempt == 0) initialDelayMs else 320L
        val run = Runnable {
            if (token != engineGeneration) return@Runnable
            // The session may have stopped or switched engines during the delay, so nothing opens
            // unless cloud listening is still current.
            if (state.phase != VoiceListenPhase.Listening || state.engine != VoiceEngine.Cloud) return@Runnable
            try {
                recorder.start(appContext)
            } catch (_: Exception) {
                if (attempt < 2) {
                    startCloudRecorder(token, attempt + 1, initialDelayMs = delayMs)
                } else {
                    dispatch(VoiceListenEvent.Failed(VoiceError.Unavailable))
                }
            }
        }
        // A zero delay opens the microphone inline, without a handler message.
        if (delayMs <= 0L) run.run() else mainHandler.postDelayed(run, delayMs)
    }
}
