package com.welratec.android.rest.intercept

import android.util.Log
import com.welratec.android.App
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.request.RefreshTokenRequest
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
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
     * Atomic so that only one thread claims the refresh and spinning threads see the flag cleared.
     */
    private val isTokenRefreshing = AtomicBoolean(false)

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
            // string() consumes the body, so it can be read only once; every path that hands the
            // response back hands back this copy, its body rebuilt from what was read.
            val body: String? = response.body?.string()
            val readable = if (body != null) response.newBuilder().body(ResponseBody.create("application/json".toMediaTypeOrNull(), body)).build() else response
            val errorModel = ErrorUtils.errorParser(body)
            errorModel.code?.let {
                when (it) {
                    "1005" -> {
                        // While another call refreshes, this thread spins until the flag clears,
                        // then reuses the stored token instead of refreshing again; otherwise it
                        // claims the flag in the same step as it checks it.
                        if (!isRefreshRequest(chain.request()) && !isTokenRefreshing.compareAndSet(false, true)) {
                            Log.d(TAG, "thread blocked: ${chain.request().url.toString()}")
                            while (isTokenRefreshing.get()) {
                                Thread.yield()
                            }
                            Log.d(TAG, "thread unblocked: ${chain.request().url.toString()}")
                        } else {
                            refreshToken()
                        }

                        // The retry replaces the auth header with the session's current token;
                        // with no token, the first response is returned with its body rebuilt.
                        App.getInstance().session?.accessToken?.let {
                            val request = chain.request().newBuilder()
                                    .removeHeader(AuthInterceptor.AUTH_HEADER)
                                    .addHeader(AuthInterceptor.AUTH_HEADER, it)
                                    .build()
                            return chain.proceed(request)
                        }
                        return readable
                    }
                    "1001" -> {
                        App.getInstance().session = null
                        Utils.performLogout()
                        return readable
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
            return readable
        }

        return response
    }

    private fun refreshToken(): String? {
        try {
            // Cleared in finally, whatever ends the refresh, so waiting threads are released.
            isTokenRefreshing.set(true)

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
            return token
        } finally {
            isTokenRefreshing.set(false)
        }
    }
}
