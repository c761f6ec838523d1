/*
 * Declares the backend's HTTP endpoints; Retrofit turns each suspend function into a request
 * against the base URL given to ApiClient. The paths have no leading slash, so they are appended
 * to any path already in that base URL. Bodies and replies are converted with Gson. Functions
 * returning a plain type or Unit throw on a non-2xx status, while those returning Response hand
 * back the status and headers, which lets quotes see a 304. Items, wishes, web links and LLM
 * drafts are each addressed by an id in the path.
 */
package com.galvono.core.network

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
import com.galvono.core.model.CardFeedbackResponse
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.DashboardResponse
import com.galvono.core.model.LiveRefreshRequest
import com.galvono.core.model.LiveRefreshResponse
import com.galvono.core.model.LlmDraftHintRequest
import com.galvono.core.model.LlmDraftKeywordRequest
import com.galvono.core.model.LlmDraftNoteRequest
import com.galvono.core.model.LlmDraftOpenResponse
import com.galvono.core.model.PageResponse
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.QuoteLikeRequest
import com.galvono.core.model.ReorderRequest
import com.galvono.core.model.UpdateCheckResponse
import com.galvono.core.model.WeatherLocationRequest
import com.galvono.core.model.WeatherLocationResponse
import com.galvono.core.model.WebLinkWriteRequest
import com.galvono.core.model.WebLinkWriteResponse
import com.galvono.core.model.WishListResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 所有请求带 [X-Device-Id] 头，由 [ApiClient.deviceIdInterceptor] 注入。
 */
interface YimuApi {
    /**
     * Sends no query or body; the only per-user data on the request is the X-Device-Id header that
     * the client adds.
     */
    @GET("api/v1/me/dashboard")
    suspend fun dashboard(): DashboardResponse

    /**
     * Returns a bare JSON array decoded straight into a list, unlike search, which wraps its
     * results in a PageResponse.
     */
    @GET("api/v1/catalog/recommended")
    suspend fun recommended(): List<CatalogItemDto>

    /**
     * The defaults ask for page 0 with 20 items per page. A null q or category is left out of the
     * query string.
     */
    @GET("api/v1/catalog")
    suspend fun search(
        @Query("q") q: String?,
        @Query("category") category: String?,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20,
    ): PageResponse<CatalogItemDto>

    /**
     * Returns Unit, so any response body is ignored; failure shows up only as an exception thrown
     * from the call.
     */
    @POST("api/v1/me/subscriptions")
    suspend fun addSubscription(@Body body: AddSubscriptionRequest)

    /** 增加心愿词典词（关键词）。 */
    @POST("api/v1/me/wishes")
    suspend fun addWish(@Body body: AddWishRequest): AddWishResponse

    /**
     * The list sits inside WishListResponse with a nullable items field, so a missing list reaches
     * callers as null rather than as an empty list.
     */
    @GET("api/v1/me/wishes")
    suspend fun listWishes(): WishListResponse

    /**
     * The id is a WishDto.id as listed by listWishes, placed into the path.
     */
    @DELETE("api/v1/me/wishes/{id}")
    suspend fun removeWish(@Path("id") id: Long)

    /** 用户手动指定网页地址。 */
    @POST("api/v1/me/web-links")
    suspend fun createWebLink(@Body body: WebLinkWriteRequest): WebLinkWriteResponse

    /**
     * Reuses the create body; Gson's default settings leave null title or url fields out of the
     * JSON, so setting only one of them sends only that key.
     */
    @PATCH("api/v1/me/web-links/{id}")
    suspend fun updateWebLink(
        @Path("id") id: Long,
        @Body body: WebLinkWriteRequest,
    ): WebLinkWriteResponse

    /**
     * Deletes by the same numeric id that updateWebLink uses, and returns nothing.
     */
    @DELETE("api/v1/me/web-links/{id}")
    suspend fun removeWebLink(@Path("id") id: Long)

    /**
     * The path segment is named itemId, as in refreshLiveItem and setItemLiked, though
     * setItemLiked takes it as a String.
     */
    @DELETE("api/v1/me/subscriptions/{itemId}")
    suspend fun removeSubscription(@Path("itemId") itemId: Long)

    /**
     * Sends the whole ReorderRequest in one PUT; as with the other Unit calls, success is
     * signalled only by the absence of an exception.
     */
    @PUT("api/v1/me/subscriptions/order")
    suspend fun reorder(@Body body: ReorderRequest)

    /** 检查最新发布版本。 */
    @GET("api/v1/app/releases/latest")
    suspend fun checkForUpdate(@Query("currentVersionCode") currentVersionCode: Int): UpdateCheckResponse

    /** 语音识别服务状态。 */
    @GET("api/v1/asr/status")
    suspend fun asrStatus(): AsrStatusResponse

    /** 科大讯飞语音识别。 */
    @POST("api/v1/asr/iflytek")
    suspend fun recognizeIflytek(@Body body: AsrRecognizeRequest): AsrRecognizeResponse

    /**
     * 拉取黄历月份数据。
     */
    @GET("api/v1/almanac/month")
    suspend fun almanacMonth(
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): AlmanacMonthResponse

    /** 刷新订阅条目的实时数据。 */
    @POST("api/v1/me/items/{itemId}/refresh")
    suspend fun refreshLiveItem(
        @Path("itemId") itemId: Long,
        @Body body: LiveRefreshRequest,
    ): LiveRefreshResponse

    /** 点赞或取消点赞一张卡片。 */
    @POST("api/v1/me/items/{itemId}/like")
    suspend fun setItemLiked(
        @Path("itemId") itemId: String,
        @Body body: QuoteLikeRequest,
    )

    /**
     * Unlike submitAlarmSample, which returns Response<Unit>, this decodes a CardFeedbackResponse
     * body and throws on a non-2xx status.
     */
    @POST("api/v1/me/feedback")
    suspend fun sendFeedback(@Body body: CardFeedbackRequest): CardFeedbackResponse

    /** 解析闹钟意图。 */
    @POST("api/v1/me/alarm-intent")
    suspend fun interpretAlarm(@Body body: AlarmIntentRequest): AlarmIntentResponse

    /** 上报闹钟样本。 */
    @POST("api/v1/me/alarm-samples")
    suspend fun submitAlarmSample(@Body body: AlarmSampleRequest): Response<Unit>

    /** 获取 LLM 草稿。 */
    @GET("api/v1/me/llm-drafts/{id}")
    suspend fun getLlmDraft(@Path("id") id: Long): LlmDraftOpenResponse

    /**
     * Opens a draft from a keyword; getLlmDraft, noteLlmDraft, reviseLlmDraft and submitLlmDraft
     * all reply with the same LlmDraftOpenResponse type.
     */
    @POST("api/v1/me/llm-drafts")
    suspend fun openLlmDraft(@Body body: LlmDraftKeywordRequest): LlmDraftOpenResponse

    /**
     * The id addresses a draft opened earlier; the body is an LlmDraftNoteRequest.
     */
    @POST("api/v1/me/llm-drafts/{id}/note")
    suspend fun noteLlmDraft(
        @Path("id") id: Long,
        @Body body: LlmDraftNoteRequest,
    ): LlmDraftOpenResponse

    /**
     * Follows the same pattern with an LlmDraftHintRequest body; note, revise and submit each post
     * to a sub-path under the draft's id.
     */
    @POST("api/v1/me/llm-drafts/{id}/revise")
    suspend fun reviseLlmDraft(
        @Path("id") id: Long,
        @Body body: LlmDraftHintRequest,
    ): LlmDraftOpenResponse

    /** 提交 LLM 草稿。 */
    @POST("api/v1/me/llm-drafts/{id}/submit")
    suspend fun submitLlmDraft(@Path("id") id: Long): LlmDraftOpenResponse

    /** 删除 LLM 草稿。 */
    @DELETE("api/v1/me/llm-drafts/{id}")
    suspend fun removeLlmDraft(@Path("id") id: Long)

    /**
     * 拉取语录。传入 ETag 作为 If-None-Match，304 时返回无 body 的 [Response]。
     */
    @GET("api/v1/quotes")
    suspend fun quotes(
        @Query("ids") ids: String,
        @Header("If-None-Match") etag: String? = null,
    ): Response<List<QuoteDto>>

    /** 上报天气所用的位置。 */
    @POST("api/v1/me/weather-location")
    suspend fun reportWeatherLocation(@Body body: WeatherLocationRequest): WeatherLocationResponse
}
