/*
 * Declares a multipart POST sending rating, general, message and context parts, plus an optional
 * file, completing as an RxJava Completable.
 */
package com.belribex.cti.data.remote.belribex

import io.reactivex.Completable

import okhttp3.MultipartBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FeedbackAPI
{
    @Multipart
    @POST("/api/v1/Feedback/Android")
    fun sendFeedback(
        @Part rate: MultipartBody.Part,
        @Part general: MultipartBody.Part,
        @Part message: MultipartBody.Part,
        @Part context: MultipartBody.Part,
        @Part file: MultipartBody.Part? = null
    ): Completable
}
