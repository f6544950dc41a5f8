/*
 * Declares a Retrofit call that POSTs a string-keyed map as the request body to the log-report
 * path and returns the raw String response, plus a shared OkHttp client.
 */
package app.log

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

interface LogApi {
    @POST(value = "login/api/log.report")
    fun report(@Body bodies:Map<String, @JvmSuppressWildcards Any>):Call<String>

    companion object {
        // HTTP client with both timeouts set to 10 seconds
        @JvmField
        val httpClient: OkHttpClient = OkHttpClient.Builder().apply {
            connectTimeout(10000L, TimeUnit.MILLISECONDS)
            readTimeout(10000L, TimeUnit.MILLISECONDS)
        }.build()
    }
}
