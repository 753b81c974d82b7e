package com.welratec.android.rest.intercept

import com.welratec.android.App
import com.welratec.android.utils.Const
import com.welratec.android.utils.Utils
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class CheckConnectionInterceptor: Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Fail the call before it goes out when there is no network
        if (!Utils.checkNetworkConnection(App.getInstance())) {
            // MyAccountFragment compares against this exact message to offer a retry; keep both
            // texts identical.
            throw IOException(Const.MESSAGE_NO_CONNECTION)
        }

        return chain.proceed(chain.request())
    }
}
