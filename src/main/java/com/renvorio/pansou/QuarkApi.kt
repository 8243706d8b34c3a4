/*
 * Sends share-link transfer requests for three drive kinds to one backend as JSON POSTs. Each
 * transfer method builds a body with the url, adds the passcode only when it is non-empty, and
 * calls postJson with a 20 s connect and 120 s read timeout. postJson attaches the API key, reads
 * the whole response and returns the parsed JSON. For status 400 and above it throws instead,
 * using the server's "error" field as the message. The calls block, so callers must run them off
 * the main thread.
 */
package com.renvorio.pansou

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

object QuarkApi {
    private const val DEFAULT_KEY = "YOUR_API_KEY"
    const val API_BASE = "https://backend.example/api/vod"
    private val UTF8: Charset = Charset.forName("UTF-8")
    /**
     * The stored key is used only when non-empty; a null context, a missing or empty value, or any
     * exception gives DEFAULT_KEY.
     */
    fun apiKey(c: Context?): String = try {
        c?.getSharedPreferences("renvorio_pansou", Context.MODE_PRIVATE)
            ?.getString("api_key", "")
            ?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_KEY
    } catch (_: Throwable) { DEFAULT_KEY }

    fun transfer(c: Context, shareUrl: String, passcode: String?): JSONObject =
        postJson("/quark/transfer", JSONObject().apply {
            put("url", shareUrl)
            if (!passcode.isNullOrEmpty()) put("passcode", passcode)
        }, c, 20000, 120000)

    fun transferBaidu(c: Context, shareUrl: String, passcode: String?): JSONObject =
        postJson("/baidu/transfer", JSONObject().apply {
            put("url", shareUrl)
            if (!passcode.isNullOrEmpty()) put("passcode", passcode)
        }, c, 20000, 120000)

    fun transferGuangya(c: Context, shareUrl: String, passcode: String?): JSONObject =
        postJson("/guangya/transfer", JSONObject().apply {
            put("url", shareUrl)
            if (!passcode.isNullOrEmpty()) put("passcode", passcode)
        }, c, 20000, 120000)

    private fun postJson(path: String, body: JSONObject, c: Context?, connectMs: Int, readMs: Int): JSONObject {
        val conn = URL(API_BASE + path).openConnection() as HttpURLConnection
        conn.apply {
            connectTimeout = connectMs
            readTimeout = readMs
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // With a null context no key header is sent, though the public transfer methods always
            // pass one.
            if (c != null) setRequestProperty("X-Api-Key", apiKey(c))
        }
        try {
            conn.outputStream.write(body.toString().toByteArray(UTF8))
            conn.outputStream.close()
            val code = conn.responseCode
            val stream = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?: throw Exception("HTTP $code 空响应")
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var n: Int
            // read returns -1 at end of stream, and a 0 return would also end the loop.
            while (stream.read(buf).also { n = it } > 0) bos.write(buf, 0, n)
            stream.close()
            val j = JSONObject(String(bos.toByteArray(), UTF8))
            // The body is parsed before the status check, so an error body that is not JSON throws
            // a JSON exception instead of this message.
            if (code >= 400) throw Exception(j.optString("error", "HTTP $code"))
            return j
        } finally {
            // disconnect runs on success and on every exception path.
            conn.disconnect()
        }
    }
}
