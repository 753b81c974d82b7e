/*
 * Builds one shared Retrofit client and hands out typed service proxies for the REST endpoints.
 * The constructor chains four OkHttp interceptors onto a single client and points Retrofit at
 * BuildConfig.END_POINT. It uses Gson for request and response bodies and RxJava2 call adapters,
 * so interface methods can return reactive types. getInstance creates the instance on its first
 * call and returns the same one afterwards, and each accessor asks Retrofit for an implementation
 * of its interface.
 */
package com.welratec.android.rest;

import com.welratec.android.BuildConfig;
import com.welratec.android.rest.intercept.AuthInterceptor;
import com.welratec.android.rest.intercept.CheckConnectionInterceptor;
import com.welratec.android.rest.intercept.RefreshTokenInterceptor;
import com.welratec.android.rest.interfaces.Auth;
import com.welratec.android.rest.interfaces.Chat;
import com.welratec.android.rest.interfaces.Common;
import com.welratec.android.rest.interfaces.Device;
import com.welratec.android.rest.interfaces.Question;
import com.welratec.android.rest.interfaces.Tarot;
import com.welratec.android.rest.interfaces.UserInterface;
import com.welratec.android.rest.interfaces.Vibes;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Api {

  private static Api instance;
  private final Retrofit retrofit;

  private Api() {
      HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
      loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

      AuthInterceptor authInterceptor = new AuthInterceptor();
      CheckConnectionInterceptor connectionInterceptor = new CheckConnectionInterceptor();
      RefreshTokenInterceptor refreshTokenInterceptor = new RefreshTokenInterceptor();

      // Application interceptors run in the order they are added. Logging sees each call first,
      // then the connection check, then the authorization rewrite, and the refresh interceptor is
      // the one closest to the network.
      OkHttpClient client = new OkHttpClient.Builder()
              .addInterceptor(loggingInterceptor)
              .addInterceptor(connectionInterceptor)
              .addInterceptor(authInterceptor)
              .addInterceptor(refreshTokenInterceptor)
              .build();
    
      retrofit = new Retrofit.Builder()
              .baseUrl(BuildConfig.END_POINT)
              .client(client)
              .addConverterFactory(GsonConverterFactory.create())
              .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
              .build();
  }

  public static Api getInstance() {
      if (instance == null) {
        instance = new Api();
      }
      return instance;
  }
  /**
   * Each call builds a new Retrofit proxy, and every proxy shares the one client and its
   * interceptors, so callers may keep the returned object or ask again.
   */
  public Auth auth() {
    return retrofit.create(Auth.class);
  }
  public UserInterface user() {
      return retrofit.create(UserInterface.class);
  }

  public Chat chat() {
      return retrofit.create(Chat.class);
  }

  public Common common() {
      return retrofit.create(Common.class);
  }

  public Device device() {
      return retrofit.create(Device.class);
  }

  public Question question() {
      return retrofit.create(Question.class);
  }

  public Tarot tarot() {
      return retrofit.create(Tarot.class);
  }

  public Vibes vibes() { return retrofit.create(Vibes.class); }
}
