/*
 * Declares the two raw HTTP calls made through ApiClient's Retrofit instance; the @Url argument
 * replaces the base url.
 */
package com.privetec.sdk.core.networking.service

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Every call passes its full url; responses are raw bodies that the callers parse.
 */
interface ApiService {
    /**
     * Map entries become query parameters through each value's toString; an empty map adds none.
     */
    @GET
    suspend fun get(
        @Url url: String,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any> = emptyMap(),
        @HeaderMap headers: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    /**
     * The body is sent with its own content type; extraHeaders apply to this request only.
     */
    @POST
    suspend fun postJson(
        @Url url: String,
        @Body jsonBody: RequestBody,
        @HeaderMap extraHeaders: Map<String, String> = emptyMap()
    ): Response<ResponseBody>
}
