/*
 * Tests the voice-listening reducer as a pure function of state and event, together with the
 * engine-detection and preference helpers. run folds events through reduce, starting from a
 * default VoiceListenState. It returns the final state and one effect list per event, in order, so
 * assertions read effects by event position. start builds a StartRequested with permission
 * granted, varying which engines exist, the chosen engine and hold mode. The last test checks how
 * detected recognisers and cloud providers become options, and when a stored preference reverts to
 * Auto.
 */
package com.galvono.app.voice

import com.galvono.app.voice.VoiceListenEffect.CancelCloudEngine
import com.galvono.app.voice.VoiceListenEffect.CancelEngine
import com.galvono.app.voice.VoiceListenEffect.RecognizeCloud
import com.galvono.app.voice.VoiceListenEffect.StartCloudEngine
import com.galvono.app.voice.VoiceListenEffect.StartEngine
import com.galvono.app.voice.VoiceListenEffect.StopCloudEngine
import com.galvono.app.voice.VoiceListenEffect.SubmitQuery
import com.galvono.app.voice.VoiceListenEvent.Failed
import com.galvono.app.voice.VoiceListenEvent.FinalText
import com.galvono.app.voice.VoiceListenEvent.PartialText
import com.galvono.app.voice.VoiceListenEvent.StartRequested
import com.galvono.app.voice.VoiceListenEvent.StopRequested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VoiceListenReducerTest {
    /**
     * Five events give five effect lists. An event that triggers nothing contributes an empty
     * list.
     */
    private fun run(vararg events: VoiceListenEvent): Pair<VoiceListenState, List<List<VoiceListenEffect>>> {
        var state = VoiceListenState()
        // State is reassigned inside map, so each reduce sees the state left by the previous
        // event.
        val effects = events.map { e -> reduce(state, e).also { state = it.state }.effects }
        return state to effects
    }

    private fun start(system: Boolean, cloud: Boolean, choice: VoiceAsrChoice = VoiceAsrChoice.Auto, hold: Boolean = false) =
        StartRequested(hold, hasPermission = true, engineAvailable = system, cloudFallbackAvailable = cloud, preferredEngine = choice)

    @Test fun autoFallsBackToCloudOnlyBeforeAnyTextAndOnlyForAuto() {
        // System fails before any text: cloud takes over, late system errors are ignored, the recording is recognised.
        val (s, fx) = run(start(true, true), Failed(VoiceError.Network), Failed(VoiceError.Busy), StopRequested, FinalText("上海，天气。"))
        // Traced: the start gives StartEngine, and the first failure switches to cloud. The late
        // Busy gives nothing. Stop stops the cloud engine and asks for recognition. The final text
        // is submitted with its punctuation removed, and the state returns to default.
        assertEquals(listOf(listOf(StartEngine), listOf(StartCloudEngine), emptyList(), listOf(StopCloudEngine, RecognizeCloud), listOf(SubmitQuery("上海天气"))), fx)
        assertEquals(VoiceListenState(), s)
        // No system engine at all: Auto goes straight to cloud.
        assertEquals(VoiceEngine.Cloud, run(start(false, true)).first.engine)
        // Text already heard: no switch, the words are submitted instead of a no-match.
        assertEquals(listOf(SubmitQuery("黄金")), run(start(true, true), PartialText("黄金"), Failed(VoiceError.NoMatch)).second.last())
        // An explicit System choice never falls back; its error ends the session.
        val (sys, sysFx) = run(start(true, true, VoiceAsrChoice.System), Failed(VoiceError.Network))
        assertEquals(VoiceError.Network, sys.error)
        assertEquals(listOf(CancelEngine), sysFx.last())
        // A cloud session that fails ends with both engines cancelled.
        assertEquals(listOf(CancelEngine, CancelCloudEngine), run(start(false, true), Failed(VoiceError.Unavailable)).second.last())
    }

    @Test fun startNeedsTheChosenEngine() {
        // A chosen engine must exist: a cloud provider choice without cloud fallback, System
        // without a system engine, or no engines at all each end in Unavailable.
        assertEquals(VoiceError.Unavailable, run(start(true, false, VoiceAsrChoice.Iflytek)).first.error)
        assertEquals(VoiceError.Unavailable, run(start(false, true, VoiceAsrChoice.System)).first.error)
        assertEquals(VoiceError.Unavailable, run(start(false, false)).first.error)
        // A cloud provider choice picks Cloud even when a system engine exists.
        assertEquals(VoiceEngine.Cloud, run(start(true, true, VoiceAsrChoice.Tencent)).first.engine)
        // Hold mode on the system engine: a final result keeps the text and listening goes on.
        val (held, heldFx) = run(start(true, false, hold = true), FinalText("明天"))
        assertEquals("明天", held.partialText)
        assertEquals(VoiceListenPhase.Listening, held.phase)
        // The final result restarts the system engine instead of submitting.
        assertEquals(listOf(StartEngine), heldFx.last())
        // Releasing the hold submits the normalised text.
        assertEquals(listOf(CancelEngine, SubmitQuery("明天")), reduce(held, StopRequested).effects)
    }

    @Test fun detectionOffersOnlyUsableEnginesAndAGoneChoiceRevertsToAuto() {
        // Each triple is package, service class and label. The label becomes "label (simple class
        // name)", or just the simple name when the label is blank.
        val systems = mapDetectedSystemEngines(listOf(
            Triple("com.huawei.vassistant", "com.huawei.vassistant.FakeRecognitionService", "语音"),
            Triple("com.a", "com.a.FooService", "语音"),
            Triple("com.b", "com.b.Recognizer", ""),
        ))
        // The first entry is not selectable, and its status text says why.
        assertEquals(listOf(false, true, true), systems.map { it.selectable })
        assertEquals(listOf("语音 (FakeRecognitionService)", "语音 (FooService)", "Recognizer"), systems.map { it.label })
        assertEquals("无法绑定（华为小艺假服务）", systems[0].statusText)

        val cloud = cloudEngineOptions(enabled = true, providers = listOf("IFLYTEK"), fetchFailed = false)
        // The second cloud option, absent from providers, is listed but not selectable.
        assertEquals(listOf(true, false), cloud.map { it.selectable })
        assertEquals(listOf("可用", "后台未开启"), cloud.map { it.statusText })
        val failed = cloudEngineOptions(enabled = false, providers = null, fetchFailed = true, lastSuccessful = cloud)
        // When the fetch fails, selectability is copied from lastSuccessful and every status reads
        // as unknown.
        assertEquals(listOf(true, false), failed.map { it.selectable })
        assertEquals(listOf("状态未知", "状态未知"), failed.map { it.statusText })

        val catalog = VoiceEngineCatalog(systems, cloud, cloudEnabled = true)
        // A cloud choice missing from the catalog, or a System choice pointing at an unselectable
        // component, resets to the default preference with revertedToAuto set.
        assertEquals(ResolvedVoicePreference(VoiceEnginePreference(), true), resolveVoiceEnginePreference(VoiceEnginePreference(VoiceAsrChoice.Tencent), catalog))
        assertEquals(ResolvedVoicePreference(VoiceEnginePreference(), true),
            resolveVoiceEnginePreference(VoiceEnginePreference(VoiceAsrChoice.System, systems[0].component), catalog))
        val kept = VoiceEnginePreference(VoiceAsrChoice.System, "com.a/com.a.FooService")
        assertFalse(resolveVoiceEnginePreference(kept, catalog).revertedToAuto)
        // "system" without a component parses to the default preference.
        assertEquals(VoiceEnginePreference(), parseVoiceEnginePreference("system", null))
        // toStoredMode plus the component round-trips back to the same preference.
        assertEquals(kept, parseVoiceEnginePreference(kept.toStoredMode(), kept.systemComponent))
    }
}
