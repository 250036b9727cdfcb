/*
 * Builds one Retrofit eagerly when the class loads and hands out service proxies from it. Its
 * OkHttp client times answers through ResponseLineInterceptor. A line switch replaces mRetrofit
 * with a rebuilt copy.
 */
package com.ld.sport.http;

import com.ld.sport.http.core.ResponseLineInterceptor;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The app's one Retrofit; SwitchBaseUrlUtils points it at the chosen line. */
public class RetrofitServiceManager {
    private static final RetrofitServiceManager INSTANCE = new RetrofitServiceManager();

    private Retrofit mRetrofit;

    private RetrofitServiceManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ResponseLineInterceptor())
                .build();
        mRetrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl("https://www.spare-one.example/") //默认日常备用线路
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static RetrofitServiceManager getInstance() {
        return INSTANCE;
    }

    public <T> T create(Class<T> service) {
        // Binds the proxy to the current mRetrofit, so services created before a switch keep the
        // old base URL.
        return mRetrofit.create(service);
    }
}
