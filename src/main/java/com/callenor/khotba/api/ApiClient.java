/*
 * Builds Retrofit service proxies against a static base URL, which callers such as the tests may
 * reassign before calling createService.
 */
package com.callenor.khotba.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {
    /**
     * The upload server: the stub server of stubs/ on this machine.
     */
    public static String baseUrl = "http://localhost:8080/";

    /**
     * String parts go as plain text, answers are read as JSON, and callbacks run on the main thread.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(serviceClass);
    }
}
