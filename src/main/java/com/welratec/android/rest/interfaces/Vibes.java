/*
 * Declares the authenticated Retrofit calls for vibes. They list the available vibes, request one,
 * page through the user's vibes filtered by acknowledged and notified flags, and acknowledge a
 * user vibe by its numeric ID.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.request.VibeRequest;
import com.welratec.android.rest.pojo.response.vibe.VibeAckResponse;
import com.welratec.android.rest.pojo.response.vibe.VibePushModel;
import com.welratec.android.rest.pojo.response.vibe.VibeResponseModel;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Vibes {
    @GET("/api/vibe/")
    @Headers("authorization: ")
    Observable<List<VibeResponseModel>> listOfVibes();

    @POST("/api/vibe/")
    @Headers("authorization: ")
    Observable<VibePushModel> requestVibe(@Body VibeRequest vibeRequest);

    /**
     * Here limit and offset are query parameters, not path segments, and a null one is left out of
     * the URL; the two primitive booleans are always sent, as true or false.
     */
    @GET("/api/vibe/user")
    @Headers("authorization: ")
    Observable<List<VibePushModel>> userVibes(@Query("acknowledged") boolean acknowledgedBool, @Query("notified") boolean notifiedBool,
                                 @Query("limit") Integer limit, @Query("offset") Integer offset);

    /**
     * The ID is an Integer path segment, so a null value makes Retrofit reject the call.
     */
    @POST("/api/vibe/user/ack/{userVibeID}")
    @Headers("authorization: ")
    Observable<VibeAckResponse> ackVibe(@Path("userVibeID")Integer userVibeID);
}
