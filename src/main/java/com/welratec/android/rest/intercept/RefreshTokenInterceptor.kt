package com.welratec.android.rest.intercept

import android.util.Log
import com.welratec.android.App
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.request.RefreshTokenRequest
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import java.io.IOException
import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class RefreshTokenInterceptor : Interceptor {
    companion object {
        private val TAG: String = RefreshTokenInterceptor::class.java.simpleName
    }

    /**
     * Volatile so spinning threads see the flag cleared by the refreshing thread.
     */
    @Volatile
    private var isTokenRefreshing = false

    private fun isRefreshRequest(request: Request): Boolean {
        // Any POST whose URL contains refreshToken counts, so it never waits on its own refresh.
        return (request.url.toString().contains("refreshToken") && request.method == "POST")
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        Log.d(TAG, "intercept: ${chain.request().url.toString()}")
        if (!response.isSuccessful) {
            Log.d(TAG, "intercept: !response.isSuccessful()")
            // string() consumes the body, so it can be read only once; the 1001 and last paths
            // hand back a body rebuilt from what was read.
            val body: String? = response.body?.string()
            val errorModel = ErrorUtils.errorParser(body)
            errorModel.code?.let {
                when (it) {
                    "1005" -> {
                        // While another call refreshes, this thread spins until the flag clears,
                        // then reuses the stored token instead of refreshing again.
                        if (isTokenRefreshing && !isRefreshRequest(chain.request())) {
                            Log.d(TAG, "thread blocked: ${chain.request().url.toString()}")
                            while (isTokenRefreshing) {
                                Thread.yield()
                            }
                            Log.d(TAG, "thread unblocked: ${chain.request().url.toString()}")
                        } else {
                            refreshToken()
                        }

                        // The retry replaces the auth header with the session's current token;
                        // with no token, the first response is returned.
                        App.getInstance().session?.accessToken?.let {
                            val request = chain.request().newBuilder()
                                    .removeHeader(AuthInterceptor.AUTH_HEADER)
                                    .addHeader(AuthInterceptor.AUTH_HEADER, it)
                                    .build()
                            return chain.proceed(request)
                        }
                        return response
                    }
                    "1001" -> {
                        App.getInstance().session = null
                        Utils.performLogout()
                        return response.newBuilder().body(ResponseBody.create("application/json".toMediaTypeOrNull(), body!!)).build()
                    }
                    else -> {}
                }
            }
            // Reached when the error code is absent or unmatched; 401 logs out, and every code gets
            // the body rebuilt.
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                App.getInstance().session = null
                Utils.performLogout()
            }
            if (body != null) {
                // The original body was consumed above, so rebuild it from the read content
                val newBody: ResponseBody = ResponseBody.create("application/json".toMediaTypeOrNull(), body)
                return response.newBuilder().body(newBody).build()
            }
        }

        return response
    }

    private fun refreshToken(): String? {
        try {
            // Cleared on both the normal return and the IOException path so waiting threads are
            // released.
            isTokenRefreshing = true

            val app = App.getInstance()
            val session = app.session
            var token: String? = null

            val call = Api.getInstance()?.user()?.refreshToken(RefreshTokenRequest(session!!.refreshToken))
            val response = call?.execute()
            val body = response?.body()

            // On failure the session stays unchanged and null is returned.
            if (body != null && response!!.isSuccessful) {
                app.session = body
                token = body.accessToken
            }
            isTokenRefreshing = false

            return token
        } catch (e: IOException) {
            isTokenRefreshing = false
            throw e
        }
    }
}
