/*
 * Declares the one upload endpoint: a multipart POST to audios, carrying the Authorization header,
 * four text parts and the audio file part, answered as ResponseSendAudio.
 */
package com.callenor.khotba.api;

import com.callenor.khotba.model.ResponseSendAudio;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiService {

    @Multipart
    @POST("audios")
    Call<ResponseSendAudio> uploadAudio(@Header("Authorization") String token, @Part("duration") String duration,
                                        @Part("start_date") String startDate, @Part("end_date") String endDate,
                                        @Part("text") String text, @Part MultipartBody.Part file);
}
