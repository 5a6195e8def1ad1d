/*
 * Builds a one-off Retrofit service for each upload and posts an already gzipped byte batch to the
 * configured analytics url, handing the outcome to a TWXRetroCallback.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

object AnalyticsCalls {

    interface AnalyticsService {
        @Headers("Content-Encoding: gzip")
        @POST
        fun upload(@Url url: String, @Body body: RequestBody): Call<ResponseBody>
    }

    /** Posts the gzipped batch to TWXReaderSettings.analyticsUrl, the upload url the host sets. */
    @Suppress("UNCHECKED_CAST")
    fun newAnalyticsCall(context: Context?, data: ByteArray, callback: TWXRetroCallback<Any?>) {
        val url = HttpUrl.get(TWXReaderSettings.analyticsUrl!!)
        // Retrofit needs a base url that ends in a slash, so the root of the host is used, and the
        // full url passed as @Url then replaces it. No converter factory is added, so only
        // RequestBody and ResponseBody types work in AnalyticsService.
        val service = Retrofit.Builder().baseUrl(url.resolve("/")!!).build().create(AnalyticsService::class.java)
        // The Content-Encoding header is fixed on the interface, so data must already be gzip, for
        // example from compressStringToGzip.
        val body = RequestBody.create(MediaType.get("application/json"), data)
        service.upload(url.toString(), body).enqueue(callback as Callback<ResponseBody>)
    }
}
