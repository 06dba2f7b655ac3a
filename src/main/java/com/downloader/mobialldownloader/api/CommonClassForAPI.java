package com.downloader.mobialldownloader.api;

import android.app.Activity;

import com.downloader.mobialldownloader.model.TwitterResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls the web APIs the app uses and hands their answers to the caller on the main thread.
 */
public class CommonClassForAPI {

    private static CommonClassForAPI commonClassForAPI;
    private final APIServices apiServices;

    private CommonClassForAPI() {
        apiServices = new Retrofit.Builder()
                // Each call names its full address; this base only completes relative ones.
                .baseUrl("https://twittervideodownloaderpro.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIServices.class);
    }

    public static CommonClassForAPI getInstance(Activity activity) {
        if (commonClassForAPI == null) {
            commonClassForAPI = new CommonClassForAPI();
        }
        return commonClassForAPI;
    }

    /** Delivers the answer to the observer's methods, so that one observer serves every call. */
    public void callTwitterApi(final DisposableObserver<TwitterResponse> observer, String url, String tweetId) {
        apiServices.callTwitter(url, tweetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer::onNext, observer::onError, observer::onComplete);
    }
}
