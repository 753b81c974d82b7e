package com.welratec.android.rest.intercept;

import com.welratec.android.App;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Interceptor that replaces the authorization header with the current session's access token
 * when the request carries that header and a session exists; otherwise the request proceeds unchanged.
 */
public class AuthInterceptor implements Interceptor {

  private static final String TAG = AuthInterceptor.class.getSimpleName();
  public static String AUTH_HEADER = "authorization";

  @Override
  public Response intercept(Chain chain) throws IOException {
    // Only requests that already carry the header are touched. Calls without it go out
    // unauthenticated.
    if (isRequestWithAuth(chain.request().headers()) &&
        App.getInstance().getSession() != null) {
      String accessToken = App.getInstance()
          .getSession()
          .getAccessToken();
      // Removing first leaves exactly one authorization value.
      return chain.proceed(chain.request().newBuilder()
          .removeHeader(AUTH_HEADER)
          .addHeader(AUTH_HEADER, accessToken)
          .build());
    } else {
      return chain.proceed(chain.request());
    }
  }

  private boolean isRequestWithAuth(Headers headers) {
    if (headers != null) {
        for (String s : headers.names()) {
          // The match is exact, so only a lowercase "authorization" header name counts.
          if (s.equals(AUTH_HEADER)) {
            return true;
          }
      }
    }
    return false;
  }
}
