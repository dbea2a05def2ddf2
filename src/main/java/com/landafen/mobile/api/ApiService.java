/*
 * Retrofit interface for the backend: two GETs return the top lists as ListResponse, and a
 * form-encoded POST uploads one result and expects no response body.
 */
package com.landafen.mobile.api;

import com.landafen.mobile.api.model.ListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The app backend: the best and the latest results, and the upload of one result.
 */
public interface ApiService {

    @GET("top/")
    Call<ListResponse> getTop();

    @GET("top/latest/")
    Call<ListResponse> getTopLatest();

    @FormUrlEncoded
    @POST("results/")
    Call<Void> sendResults(@Field("period") String period, @Field("number") String number,
                           @Field("likes") Long likes, @Field("name") String name,
                           @Field("user_name") String userName, @Field("image") String image,
                           @Field("id") String id, @Field("version") String version,
                           @Field("os") String os);
}
