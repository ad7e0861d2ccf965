/*
 * Sends the app's blocking HTTP calls to the backend. One shared OkHttp client with 30-second
 * connect, read and write timeouts serves every call. Each call reads the base URL from mdm_prefs,
 * and the token from auth_prefs unless one is passed, at the moment it runs.
 */
package agent

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.util.concurrent.TimeUnit

/** Calls the MDM backend that syncMdmAuthContext stored (backend_url) with the bearer token. */
internal object Backend {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * GETs [path], or POSTs [body] as JSON when it is given. Returns the reply's text on a 2xx,
     * else null (no backend URL or token, or another status).
     */
    fun call(context: Context, path: String, body: Any? = null, token: String = storedToken(context)): String? {
        val backendUrl = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
            .getString("backend_url", "").orEmpty()
        // This check runs before any request is built, so without sign-in nothing reaches the
        // network.
        if (backendUrl.isEmpty() || token.isEmpty()) return null
        val request = Request.Builder()
            .url("$backendUrl$path")
            .header("Authorization", "Bearer $token")
        // Without a body the builder keeps its default GET.
        if (body != null) request.post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
        // execute blocks the calling thread, and use closes the response on both return paths.
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w("FMS-Backend", "$path failed: ${response.code}")
                return null
            }
            // A 2xx with no body yields an empty string, which callers still treat as success
            // because it is not null.
            return response.body?.string().orEmpty()
        }
    }

    private fun storedToken(context: Context): String =
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            .getString("access_token", "").orEmpty()
}
