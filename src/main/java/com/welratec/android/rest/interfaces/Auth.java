/*
 * Declares the Retrofit calls for signing in and out, registering by email, requesting and setting
 * a password reset, changing a password and deleting a device push token. Each call returns an
 * RxJava Observable or Completable. Login and register send the same AuthRequest body, and both
 * reset calls send ResetPassRequest.
 */
package com.welratec.android.rest.interfaces;

import com.welratec.android.rest.pojo.request.auth.AuthRequest;
import com.welratec.android.rest.pojo.request.auth.ChangePassRequest;
import com.welratec.android.rest.pojo.request.auth.ResetPassRequest;
import com.welratec.android.rest.pojo.response.auth.LogInResponse;
import com.welratec.android.rest.pojo.response.user.User;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface Auth {
    @POST("/api/user/auth-local")
    Observable<LogInResponse> login(@Body AuthRequest authRequest);

    /**
     * Response<Void> exposes the HTTP status of a bodiless reply; with the RxJava adapter a
     * non-2xx status arrives as a Response, not as an error.
     */
    @Headers("authorization: ")
    @POST("/api/user/logout")
    Observable<Response<Void>> logout();

    @POST("/api/user/non-psychic/registration/email")
    Observable<User> register(@Body AuthRequest authRequest);

    @PUT("/api/user/password/reset/email")
    Completable resetPass(@Body ResetPassRequest request);

    @POST("/api/user/password/reset/set")
    Completable resetPassSet(@Body ResetPassRequest request);

    @Headers("authorization: ")
    @PUT("/api/user/password")
    Completable changePass(@Body ChangePassRequest request);

    /**
     * The token goes into the URL path, not the body.
     */
    @DELETE("/api/device/{token}")
    Completable removePushToken(@Path("token") String token);
}
