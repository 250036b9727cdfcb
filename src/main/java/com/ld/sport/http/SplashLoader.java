/*
 * Issues two GET requests to full URLs given per call, so the Retrofit base URL plays no part. One
 * reads a lines list; the other only needs an answer, whose time the interceptor records.
 */
package com.ld.sport.http;

import android.os.Handler;
import android.os.Looper;

import com.ld.sport.http.bean.BaseResponse;
import com.ld.sport.http.bean.SpareUrlBean;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Url;

/** Line requests: sent off the main thread, answered on it. */
public class SplashLoader {
    private final SplashService service = RetrofitServiceManager.getInstance().create(SplashService.class);
    /**
     * Handler.post serves as an Executor, so results run only when the main looper processes its
     * messages; under Robolectric that means when the looper is idled.
     */
    private final Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);

    public Observable<BaseResponse<SpareUrlBean>> getSpareUrl(String url) {
        return service.getSpareUrl(url).subscribeOn(Schedulers.io()).observeOn(mainThread);
    }

    public Observable<ResponseBody> testSpareUrl(String url) {
        return service.testSpareUrl(url).subscribeOn(Schedulers.io()).observeOn(mainThread);
    }

    interface SplashService {
        @GET
        Observable<BaseResponse<SpareUrlBean>> getSpareUrl(@Url String url);

        @GET
        Observable<ResponseBody> testSpareUrl(@Url String url);
    }
}
