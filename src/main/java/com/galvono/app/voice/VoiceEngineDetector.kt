/*
 * Builds a VoiceEngineCatalog from installed speech recognition services and the repository's ASR
 * status. detect() keeps the last cloud options and enabled flag in this instance, so a failed
 * status fetch reuses them instead of blanking the cloud choices.
 */
package com.galvono.app.voice

import android.content.Context
import android.content.Intent
import android.speech.RecognitionService
import com.galvono.core.repository.YimuRepository

/**
 * 检测设备上的系统听写服务，并查询后台云端听写状态，供设置选择。
 */
class VoiceEngineDetector(
    private val appContext: Context,
    private val repository: YimuRepository?,
) {
    /**
     * Null until the first detect(), so a failing first fetch gets default unknown-status entries.
     */
    private var lastCloudOptions: List<CloudEngineOption>? = null
    private var lastCloudEnabled: Boolean = false

    suspend fun detect(): VoiceEngineCatalog {
        val systems = listSystemEngines(appContext)
        // An exception counts as a fetch failure; a null repository gives a successful null
        // status, treated as disabled.
        val result = runCatching { repository?.asrStatus() }
        val fetchFailed = result.isFailure
        val status = result.getOrNull()
        val cloud = cloudEngineOptions(
            enabled = status?.enabled == true,
            providers = status?.providers,
            fetchFailed = fetchFailed,
            lastSuccessful = lastCloudOptions,
        )
        val enabled = if (fetchFailed) {
            lastCloudEnabled
        } else {
            status?.enabled == true
        }
        lastCloudOptions = cloud
        lastCloudEnabled = enabled
        return VoiceEngineCatalog(
            systemEngines = systems,
            cloudOptions = cloud,
            cloudEnabled = enabled,
        )
    }

    companion object {
        fun listSystemEngines(context: Context): List<DetectedSystemEngine> {
            val pm = context.packageManager
            // Each service without serviceInfo is dropped; the rest become (package, class, label)
            // triples.
            @Suppress("QueryPermissionsNeeded")
            val rows = pm.queryIntentServices(
                Intent(RecognitionService.SERVICE_INTERFACE),
                0,
            ).mapNotNull { ri ->
                ri.serviceInfo ?: return@mapNotNull null
            }.map { info ->
                Triple(
                    info.packageName,
                    info.name,
                    info.loadLabel(pm).toString(),
                )
            }
            return mapDetectedSystemEngines(rows)
        }
    }
}
