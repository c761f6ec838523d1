/*
 * Holds detected system recognizers and cloud options; bindableComponents gives the component
 * strings of selectable system engines only.
 */
package com.galvono.app.voice

data class VoiceEngineCatalog(
    val systemEngines: List<DetectedSystemEngine> = emptyList(),
    val cloudOptions: List<CloudEngineOption> = emptyList(),
    val cloudEnabled: Boolean = false,
) {
    val bindableComponents: Set<String>
        get() = systemEngines.filter { it.selectable }.map { it.component }.toSet()
}
