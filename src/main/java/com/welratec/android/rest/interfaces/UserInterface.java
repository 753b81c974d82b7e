/*
 * Declares the Retrofit calls for user profiles. They read the caller's own profile or another
 * user's profile by UUID for both user kinds, update either profile, list psychics page by page
 * with a sort order, and exchange a refresh token. Most calls declare an empty authorization
 * header in the annotation. updatePsychic instead takes the header value as an argument, and
 * refreshToken sends no such header.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.request.RefreshTokenRequest;
import com.welratec.android.rest.pojo.request.user.PsychicRequestBody;
import com.welratec.android.rest.pojo.response.auth.LogInResponse;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.rest.pojo.response.user.ListFullUser;
import com.welratec.android.rest.pojo.response.user.Profile;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserInterface {
    @GET("/api/user/non-psychic/profile")
    @Headers("authorization: ")
    Observable<FullUser> getNonPsychicProfile();

    @GET("/api/user/non-psychic/profile/{uuid}")
    @Headers("authorization: ")
    Observable<FullUser> getNonPsychicProfileByUUID(@Path("uuid") String uuid);

    @PUT("/api/user/non-psychic/profile")
    @Headers("authorization: ")
    Observable<FullUser> updateUser(@Body Profile user);

    @GET("/api/user/psychic/profile")
    @Headers("authorization: ")
    Observable<FullUser> getPsychicProfile();

    @GET("/api/user/psychic/profile/{uuid}")
    @Headers("authorization: ")
    Observable<FullUser> getPsychicProfileByUUID(@Path("uuid") String uuid);

    /**
     * Retrofit leaves the order query parameter out when sort is null, so a null sort uses
     * whatever order the server applies by default.
     */
    @GET("/api/user/psychic/{offset}/{limit}")
    @Headers("authorization: ")
    Observable<ListFullUser> getListPsychics(
            @Path("offset") Integer offset,
            @Path("limit") Integer limit,
            @Query("order") String sort);

    /**
     * The header value comes from the caller, so the full authorization string must be passed in;
     * this call declares no annotation header.
     */
    @PUT("/api/user/psychic/profile")
    Observable<Profile> updatePsychic(@Header("authorization") String token, @Body PsychicRequestBody user);

    /**
     * Returns a Call rather than an Observable and sends no authorization header, so it can be
     * executed directly with only the refresh token in the body.
     */
    @POST("/api/user/refreshToken")
    Call<LogInResponse> refreshToken(@Body RefreshTokenRequest refreshTokenRequest);
}
