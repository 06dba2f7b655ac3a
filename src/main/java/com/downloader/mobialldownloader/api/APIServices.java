package com.downloader.mobialldownloader.api;

import com.downloader.mobialldownloader.model.TwitterResponse;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIServices {

    /**
     * Posts the tweet id as the form field "id"; the answer is the JSON that TwitterResponse reads.
     */
    @FormUrlEncoded
    @POST
    Observable<TwitterResponse> callTwitter(@Url String url, @Field("id") String id);
}
