/*
 * Builds one OkHttp client and one Retrofit-backed YimuApi per ApiClient. Every call made through
 * api passes the device-ID interceptor, then basic logging, then the network.
 */
package com.galvono.core.network

import android.content.Context
import com.galvono.core.device.DeviceIdStore
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient(
    context: Context,
    baseUrl: String,
    deviceIdStore: DeviceIdStore,
) {
    // 每个请求带上设备 ID；尚未生成时用 "pending"
    private val deviceIdInterceptor = Interceptor { chain ->
        val id = deviceIdStore.cached ?: "pending"
        // The ID is read on every request, so once the store caches one, later calls send it
        // without rebuilding the client.
        val req = chain.request().newBuilder()
            .header("X-Device-Id", id)
            .build()
        chain.proceed(req)
    }

    private val logging = HttpLoggingInterceptor().apply {
        // BASIC logs only the request line and the response status, size and time.
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .addInterceptor(deviceIdInterceptor)
        .addInterceptor(logging)
        .build()

    /**
     * Retrofit throws here, at construction, if baseUrl does not end with "/".
     */
    val api: YimuApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(YimuApi::class.java)
}
