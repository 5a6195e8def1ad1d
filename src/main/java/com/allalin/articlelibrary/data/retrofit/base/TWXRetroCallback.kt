/*
 * Adapts Retrofit's Callback to two simpler hooks: Retrofit reports every HTTP response as a
 * response, error codes such as 500 included, so all of them reach onResponse with their code and
 * body. The body is null for non-2xx codes, and only a transport failure reaches onFailure(t).
 */
package com.allalin.articlelibrary.data.retrofit.base

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** A Retrofit callback that hands on only the response code and body, or the failure. */
abstract class TWXRetroCallback<T> : Callback<T> {

    abstract fun onResponse(code: Int, objectT: T?)

    abstract fun onFailure(t: Throwable?)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        onResponse(response.code(), response.body())
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailure(t)
    }
}
