package com.ld.sport.http.core;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Records how long a line test took. A full URL put in a map with 0 gets the time in ms of its
 * first 2xx answer; 0 means not answered yet.
 */
public class ResponseLineInterceptor implements Interceptor {
    public static Map<String, Long> urlMap = new ConcurrentHashMap<>();
    public static Map<String, Long> h5UrlMap = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        if (response.isSuccessful()) {
            String url = request.url().toString();
            long time = Math.max(1, (System.nanoTime() - start) / 1_000_000);
            urlMap.replace(url, 0L, time);
            h5UrlMap.replace(url, 0L, time);
        }
        return response;
    }
}
