/*
 * Wraps each YimuApi call, turning plain arguments into request objects and, for user-visible
 * actions, recording a UsageLog event before the network call. Most methods return the API result
 * unchanged. A few normalize results by replacing null lists with empty ones, or turn a failed
 * response flag into an IllegalStateException that carries the server message or a fixed fallback
 * text. Card-related events share cardProps, so blank identifiers are left out of the logged
 * properties. The only state is the injected api.
 */
package com.galvono.core.repository

import com.galvono.core.model.AddSubscriptionRequest
import com.galvono.core.model.AddWishRequest
import com.galvono.core.model.AddWishResponse
import com.galvono.core.model.AlarmIntentRequest
import com.galvono.core.model.AlarmIntentResponse
import com.galvono.core.model.AlarmSampleRequest
import com.galvono.core.model.AlmanacMonthResponse
import com.galvono.core.model.AsrRecognizeRequest
import com.galvono.core.model.AsrRecognizeResponse
import com.galvono.core.model.AsrStatusResponse
import com.galvono.core.model.CardFeedbackRequest
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.DashboardResponse
import com.galvono.core.model.LiveRefreshRequest
import com.galvono.core.model.LlmDraftHintRequest
import com.galvono.core.model.LlmDraftKeywordRequest
import com.galvono.core.model.LlmDraftNoteRequest
import com.galvono.core.model.LlmDraftOpenResponse
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.QuoteLikeRequest
import com.galvono.core.model.ReorderRequest
import com.galvono.core.model.UpdateCheckResponse
import com.galvono.core.model.WeatherLocationRequest
import com.galvono.core.model.WebLinkWriteRequest
import com.galvono.core.model.WebLinkWriteResponse
import com.galvono.core.model.WishDto
import com.galvono.core.network.YimuApi
import com.galvono.core.usage.UsageLog

class YimuRepository(private val api: YimuApi) {
    suspend fun interpretAlarm(text: String, now: String, zone: String): AlarmIntentResponse =
        api.interpretAlarm(AlarmIntentRequest(text, now, zone))

    suspend fun submitAlarmSample(body: AlarmSampleRequest) {
        api.submitAlarmSample(body)
    }

    /**
     * The event is recorded before the request, so a refresh that later fails or throws is still
     * logged.
     */
    suspend fun refreshLiveItem(itemId: Long, provider: String? = null, title: String? = null, itemCode: String? = null): QuoteDto {
        UsageLog.record("card_refresh", cardProps(itemCode, title))
        val response = api.refreshLiveItem(itemId, LiveRefreshRequest(provider = provider))
        // A response flagged ok but lacking a quote is treated as a failure too. When the server
        // gives no message, the fixed fallback text is used.
        if (!response.ok || response.quote == null) {
            throw IllegalStateException(response.message ?: "这次没刷新成，请再试一次")
        }
        // The null check above lets quote be returned as non-null.
        return response.quote
    }

    /**
     * Null wishes, drafts and webLinks become empty lists so callers can iterate without null
     * checks. All other fields are copied as they came.
     */
    suspend fun getDashboard(): DashboardResponse = api.dashboard().let { response ->
        response.copy(
            wishes = response.wishes ?: emptyList(),
            drafts = response.drafts ?: emptyList(),
            webLinks = response.webLinks ?: emptyList(),
        )
    }

    suspend fun almanacMonth(year: Int, month: Int): AlmanacMonthResponse = api.almanacMonth(year, month)

    suspend fun search(q: String, category: String? = null): List<CatalogItemDto> {
        val trimmed = q.trim()
        // Only a trimmed, non-empty keyword is logged.
        if (trimmed.isNotEmpty()) UsageLog.record("search", mapOf("keyword" to trimmed))
        // The untrimmed q is sent, or null when it is blank. For example, "  " sends null and logs
        // nothing, while " tea " logs "tea" and sends " tea ".
        return api.search(q.ifBlank { null }, category = category).items
    }
    suspend fun getRecommended(): List<CatalogItemDto> = api.recommended()

    suspend fun addSubscription(itemCode: String, title: String? = null) {
        UsageLog.record("subscribe_add", cardProps(itemCode, title))
        api.addSubscription(AddSubscriptionRequest(itemCode = itemCode))
    }
    suspend fun removeSubscription(itemId: Long, title: String? = null, itemCode: String? = null) {
        UsageLog.record("subscribe_remove", cardProps(itemCode, title))
        api.removeSubscription(itemId)
    }
    suspend fun reorderSubscriptions(cardIds: List<String>) {
        UsageLog.record("subscribe_reorder")
        // Card ids that do not parse as Long are dropped from itemIds but still sent in cardIds.
        // For example, ["12","w3"] gives itemIds [12] and cardIds ["12","w3"].
        val itemIds = cardIds.mapNotNull { it.toLongOrNull() }
        api.reorder(ReorderRequest(itemIds = itemIds, cardIds = cardIds))
    }

    /** 快捷网页链接。 */
    suspend fun createWebLink(title: String, url: String): WebLinkWriteResponse {
        UsageLog.record("web_link_add")
        return api.createWebLink(WebLinkWriteRequest(title = title, url = url))
    }
    suspend fun updateWebLink(id: Long, title: String, url: String): WebLinkWriteResponse =
        api.updateWebLink(id, WebLinkWriteRequest(title = title, url = url))
    suspend fun removeWebLink(id: Long) {
        api.removeWebLink(id)
    }

    /**
     * Only the response's changed flag reaches the caller.
     */
    suspend fun reportWeatherLocation(latitude: Double, longitude: Double): Boolean =
        api.reportWeatherLocation(WeatherLocationRequest(latitude = latitude, longitude = longitude)).changed

    /**
     * A null items list is returned as an empty list.
     */
    suspend fun listWishes(): List<WishDto> = api.listWishes().items ?: emptyList()
    suspend fun addWish(keyword: String): AddWishResponse = api.addWish(AddWishRequest(keyword = keyword))

    suspend fun openLlmDraft(keyword: String, provider: String? = null): LlmDraftOpenResponse {
        // The keyword is trimmed for logging only; the request carries it unchanged.
        UsageLog.record("llm_draft", mapOf("keyword" to keyword.trim()))
        return api.openLlmDraft(LlmDraftKeywordRequest(keyword = keyword, provider = provider))
    }
    suspend fun getLlmDraft(id: Long): LlmDraftOpenResponse = api.getLlmDraft(id)
    suspend fun reviseLlmDraft(id: Long, hint: String, provider: String? = null): LlmDraftOpenResponse =
        api.reviseLlmDraft(id, LlmDraftHintRequest(hint = hint, provider = provider))
    suspend fun submitLlmDraft(id: Long): LlmDraftOpenResponse = api.submitLlmDraft(id)
    suspend fun noteLlmDraft(id: Long, note: String): LlmDraftOpenResponse =
        api.noteLlmDraft(id, LlmDraftNoteRequest(note = note))
    suspend fun sendFeedback(message: String, itemId: Long? = null, draftId: Long? = null, title: String? = null, itemCode: String? = null) {
        UsageLog.record("feedback", cardProps(itemCode, title))
        val response = api.sendFeedback(CardFeedbackRequest(message, itemId, draftId))
        // Unlike refreshLiveItem, only the ok flag is checked here. A failure throws with the
        // server message or a fixed fallback.
        if (!response.ok) {
            throw IllegalStateException(response.message ?: "没发出去，请再试一次")
        }
    }
    suspend fun setQuoteLiked(itemId: String, liked: Boolean) {
        api.setItemLiked(itemId, QuoteLikeRequest(liked = liked))
    }
    suspend fun removeLlmDraft(id: Long) {
        api.removeLlmDraft(id)
    }
    suspend fun removeWish(id: Long) {
        api.removeWish(id)
    }
    suspend fun checkForUpdate(currentVersionCode: Int): UpdateCheckResponse {
        // Logged before the request, so the check is counted even if the call fails.
        UsageLog.record("app_update_check")
        return api.checkForUpdate(currentVersionCode)
    }

    /** 把非空白的卡片标识（itemCode、title）附到上报属性里。 */
    private fun cardProps(itemCode: String?, title: String?): Map<String, String> = buildMap {
        // For example, cardProps(null, "Gold") gives only {title=Gold}. If both values are blank,
        // the map is empty, and callers still pass it to UsageLog.
        if (!itemCode.isNullOrBlank()) put("itemCode", itemCode)
        if (!title.isNullOrBlank()) put("title", title)
    }

    /**
     * An empty id list skips the network call. Otherwise ids are joined with commas, so ["a","b"]
     * becomes "a,b". An unsuccessful HTTP status or a null body both yield an empty list, so
     * callers cannot tell an error apart from no quotes.
     */
    suspend fun getQuotes(ids: List<String>): List<QuoteDto> =
        if (ids.isEmpty()) emptyList()
        else api.quotes(ids.joinToString(",")).let { if (it.isSuccessful) it.body() ?: emptyList() else emptyList() }

    /** 语音识别：状态查询与讯飞识别。 */
    suspend fun asrStatus(): AsrStatusResponse = api.asrStatus()
    /**
     * sampleRate defaults to 16000 and is passed through unchanged with the Base64 audio and
     * optional provider.
     */
    suspend fun recognizeIflytek(audioBase64: String, sampleRate: Int = 16000, provider: String? = null): AsrRecognizeResponse =
        api.recognizeIflytek(AsrRecognizeRequest(audioBase64 = audioBase64, sampleRate = sampleRate, provider = provider))
}
