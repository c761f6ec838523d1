/*
 * Implements the voice-listening state machine as a pure reducer: each event plus the current
 * VoiceListenState yields a new state and an ordered list of effects for the caller to carry out.
 * A start request either parks its settings in AwaitingPermission or goes straight to Listening,
 * choosing between the system and cloud engines. Partial text and level events only update an
 * active state. Stop, final text and failure then either submit a query, restart the engine,
 * switch to cloud or reset to a default state.
 */
package com.galvono.app.voice

/** 语音监听状态机 reducer：输入当前状态 + 事件，输出新状态 + 副作用。纯函数。 */
fun reduce(state: VoiceListenState, event: VoiceListenEvent): VoiceListenReduction =
    when (event) {
        is VoiceListenEvent.StartRequested -> start(state, event)
        is VoiceListenEvent.PermissionGranted -> permissionGranted(state)
        is VoiceListenEvent.PermissionDenied -> idleWith(VoiceError.PermissionDenied)
        is VoiceListenEvent.PartialText -> partial(state, event.text)
        is VoiceListenEvent.Rms -> rms(state, event.value)
        is VoiceListenEvent.StopRequested -> stop(state)
        is VoiceListenEvent.CancelRequested -> cancel(state)
        is VoiceListenEvent.FinalText -> finalText(state, event.text)
        is VoiceListenEvent.Failed -> failed(state, event.error)
    }

/**
 * Requests are ignored unless Idle, so a second start while listening emits no effects. Without
 * permission, every start setting is kept in the state so that permissionGranted can resume from
 * it.
 */
private fun start(state: VoiceListenState, event: VoiceListenEvent.StartRequested): VoiceListenReduction {
    if (state.phase != VoiceListenPhase.Idle) return VoiceListenReduction(state)
    if (!event.hasPermission) {
        return VoiceListenReduction(
            VoiceListenState(
                phase = VoiceListenPhase.AwaitingPermission,
                holdMode = event.holdMode,
                engineAvailable = event.engineAvailable,
                cloudFallbackAvailable = event.cloudFallbackAvailable,
                cloudCaption = event.cloudCaption,
                preferredEngine = event.preferredEngine,
                pinnedSystemComponent = event.pinnedSystemComponent,
                systemCaption = event.systemCaption,
            ),
            listOf(VoiceListenEffect.RequestPermission),
        )
    }
    return startListening(
        event.holdMode,
        event.engineAvailable,
        event.cloudFallbackAvailable,
        event.cloudCaption,
        event.preferredEngine,
        event.pinnedSystemComponent,
        event.systemCaption,
    )
}

/**
 * Only acts while AwaitingPermission, so a late grant after cancel is ignored. It resumes from the
 * stored settings, but holdMode is always passed as false here rather than the stored value.
 */
private fun permissionGranted(state: VoiceListenState): VoiceListenReduction {
    if (state.phase != VoiceListenPhase.AwaitingPermission) return VoiceListenReduction(state)
    return startListening(
        holdMode = false,
        engineAvailable = state.engineAvailable,
        cloudFallbackAvailable = state.cloudFallbackAvailable,
        cloudCaption = state.cloudCaption,
        preferredEngine = state.preferredEngine,
        pinnedSystemComponent = state.pinnedSystemComponent,
        systemCaption = state.systemCaption,
    )
}

/**
 * Picks the engine by preference and availability. For example, a preference that is neither cloud
 * nor System, with engineAvailable false and cloudFallbackAvailable true, gives Cloud and
 * StartCloudEngine. A cloud preference without cloud support returns an Idle state with
 * Unavailable and no effects.
 */
private fun startListening(
    holdMode: Boolean,
    engineAvailable: Boolean,
    cloudFallbackAvailable: Boolean,
    cloudCaption: String,
    preferredEngine: VoiceAsrChoice,
    pinnedSystemComponent: String? = null,
    systemCaption: String = "系统听写",
): VoiceListenReduction {
    val cloudOnly = preferredEngine.isCloud()
    val systemOnly = preferredEngine == VoiceAsrChoice.System
    if (cloudOnly && !cloudFallbackAvailable) return idleWith(VoiceError.Unavailable)
    if (systemOnly && !engineAvailable) return idleWith(VoiceError.Unavailable)
    if (!cloudOnly && !systemOnly && !engineAvailable && !cloudFallbackAvailable) {
        return idleWith(VoiceError.Unavailable)
    }
    val engine =
        if (cloudOnly || (!systemOnly && !engineAvailable && cloudFallbackAvailable)) VoiceEngine.Cloud
        else VoiceEngine.System
    val next =
        VoiceListenState(
            phase = VoiceListenPhase.Listening,
            holdMode = holdMode,
            engineAvailable = engineAvailable,
            cloudFallbackAvailable = cloudFallbackAvailable,
            engine = engine,
            cloudCaption = cloudCaption,
            preferredEngine = preferredEngine,
            pinnedSystemComponent = pinnedSystemComponent,
            systemCaption = systemCaption,
        )
    return VoiceListenReduction(
        next,
        listOf(
            if (engine == VoiceEngine.Cloud) VoiceListenEffect.StartCloudEngine
            else VoiceListenEffect.StartEngine,
        ),
    )
}

/**
 * Ignored unless active. Each update replaces the stored text and clears any earlier error.
 */
private fun partial(state: VoiceListenState, text: String): VoiceListenReduction {
    if (!state.isActive) return VoiceListenReduction(state)
    return VoiceListenReduction(state.copy(partialText = text, error = null))
}

/**
 * Clamps the level to 0..1, so 1.4 is stored as 1.0 and -0.2 as 0.0.
 */
private fun rms(state: VoiceListenState, value: Float): VoiceListenReduction {
    if (!state.isActive) return VoiceListenReduction(state)
    return VoiceListenReduction(state.copy(rms = value.coerceIn(0f, 1f)))
}

/**
 * Only a Listening state can stop. In hold mode with non-blank normalized partial text, the query
 * is submitted at once and the engines are cancelled instead of waiting for a final result.
 */
private fun stop(state: VoiceListenState): VoiceListenReduction {
    if (state.phase != VoiceListenPhase.Listening) return VoiceListenReduction(state)
    if (state.engine == VoiceEngine.Cloud) {
        val partial = normalizeVoiceQuery(state.partialText)
        if (state.holdMode && partial.isNotBlank()) {
            return VoiceListenReduction(
                VoiceListenState(),
                listOf(
                    VoiceListenEffect.CancelEngine,
                    VoiceListenEffect.CancelCloudEngine,
                    VoiceListenEffect.SubmitQuery(partial),
                ),
            )
        }
        // Cloud without a usable shortcut moves to Finishing: the cloud engine is stopped first,
        // then recognition of the captured audio is requested.
        return VoiceListenReduction(
            state.copy(phase = VoiceListenPhase.Finishing),
            listOf(VoiceListenEffect.StopCloudEngine, VoiceListenEffect.RecognizeCloud),
        )
    }
    if (state.holdMode) {
        val partial = normalizeVoiceQuery(state.partialText)
        if (partial.isNotBlank()) {
            return VoiceListenReduction(
                VoiceListenState(),
                listOf(VoiceListenEffect.CancelEngine, VoiceListenEffect.SubmitQuery(partial)),
            )
        }
    }
    return VoiceListenReduction(
        state.copy(phase = VoiceListenPhase.Finishing),
        listOf(VoiceListenEffect.StopEngine),
    )
}

/**
 * Any non-Idle phase resets to a default state. Engine cancel effects are only emitted when
 * isActive, and the cloud cancel only when the engine is Cloud.
 */
private fun cancel(state: VoiceListenState): VoiceListenReduction {
    if (state.phase == VoiceListenPhase.Idle) return VoiceListenReduction(state)
    val effects = mutableListOf<VoiceListenEffect>()
    if (state.isActive) {
        effects.add(VoiceListenEffect.CancelEngine)
        if (state.engine == VoiceEngine.Cloud) effects.add(VoiceListenEffect.CancelCloudEngine)
    }
    return VoiceListenReduction(VoiceListenState(), effects)
}

private fun finalText(state: VoiceListenState, text: String): VoiceListenReduction {
    // Together with the next line, any state that is not active is returned unchanged.
    if (!state.isActive && state.phase != VoiceListenPhase.Idle) return VoiceListenReduction(state)
    if (!state.isActive) return VoiceListenReduction(state)
    val finalText = normalizeVoiceQuery(text)
    // A blank final result falls back to the stored partial text. For example, a final "" with
    // partial "hi" submits "hi" after normalization.
    val query = finalText.ifBlank { normalizeVoiceQuery(state.partialText) }
    // In system hold mode a final result does not end the session: the text is kept, or the old
    // partial if both are blank, and the engine is restarted.
    if (state.phase == VoiceListenPhase.Listening && state.holdMode && state.engine == VoiceEngine.System) {
        return VoiceListenReduction(
            state.copy(partialText = query.ifBlank { state.partialText }, error = null),
            listOf(VoiceListenEffect.StartEngine),
        )
    }
    if (query.isBlank()) return idleWith(VoiceError.NoMatch)
    return VoiceListenReduction(VoiceListenState(), listOf(VoiceListenEffect.SubmitQuery(query)))
}

/**
 * The checks run in a fixed order: switch to cloud, ignore on cloud, restart in hold mode, submit
 * partial, then reset with the error. Moving a check earlier would change which error leads to
 * which result.
 */
private fun failed(state: VoiceListenState, error: VoiceError): VoiceListenReduction {
    if (state.phase == VoiceListenPhase.Idle) return VoiceListenReduction(state)
    if (shouldSwitchToCloud(state, error)) {
        return VoiceListenReduction(
            state.copy(error = null, engine = VoiceEngine.Cloud),
            listOf(VoiceListenEffect.StartCloudEngine),
        )
    }
    if (isStaleSystemErrorOnCloud(state, error)) return VoiceListenReduction(state)
    // System hold mode restarts on these errors instead of ending, clearing the error while
    // keeping the partial text.
    if (
        state.phase == VoiceListenPhase.Listening &&
        state.holdMode &&
        state.engine == VoiceEngine.System &&
        error in listOf(VoiceError.NoMatch, VoiceError.Unknown, VoiceError.Busy)
    ) {
        return VoiceListenReduction(state.copy(error = null), listOf(VoiceListenEffect.StartEngine))
    }
    val partial = normalizeVoiceQuery(state.partialText)
    // NoMatch or Unknown with text already heard submits that text instead of reporting an error.
    if ((error == VoiceError.NoMatch || error == VoiceError.Unknown) && partial.isNotBlank()) {
        return VoiceListenReduction(VoiceListenState(), listOf(VoiceListenEffect.SubmitQuery(partial)))
    }
    val effects = mutableListOf<VoiceListenEffect>()
    if (state.isActive) {
        effects.add(VoiceListenEffect.CancelEngine)
        if (state.engine == VoiceEngine.Cloud) effects.add(VoiceListenEffect.CancelCloudEngine)
    }
    return VoiceListenReduction(VoiceListenState(error = error), effects)
}

/**
 * Falls back to cloud only while Listening on System with no non-blank partial text. Once any text
 * has arrived, the error goes on to the later branches, where the partial may be submitted.
 */
private fun shouldSwitchToCloud(state: VoiceListenState, error: VoiceError): Boolean {
    if (state.phase != VoiceListenPhase.Listening) return false
    if (state.engine != VoiceEngine.System) return false
    if (!state.preferredEngine.allowsCloudFallback()) return false
    if (!state.cloudFallbackAvailable) return false
    if (normalizeVoiceQuery(state.partialText).isNotBlank()) return false
    return error in listOf(
        VoiceError.Network,
        VoiceError.Unavailable,
        VoiceError.Unknown,
        VoiceError.NoMatch,
        VoiceError.Busy,
    )
}

/**
 * While Listening on Cloud, these errors leave the state untouched. Other errors, such as
 * Unavailable, continue to the remaining branches in failed.
 */
private fun isStaleSystemErrorOnCloud(state: VoiceListenState, error: VoiceError): Boolean {
    if (state.phase != VoiceListenPhase.Listening) return false
    if (state.engine != VoiceEngine.Cloud) return false
    return error in listOf(VoiceError.Network, VoiceError.Unknown, VoiceError.Busy, VoiceError.NoMatch)
}

/**
 * Builds a fresh default state that carries only the given error and no effects.
 */
private fun idleWith(error: VoiceError): VoiceListenReduction =
    VoiceListenReduction(VoiceListenState(error = error))
