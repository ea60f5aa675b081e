/*
 * Wraps each blocking HttpURLConnection request in a cold Observable subscribed on the io
 * scheduler, so nothing is sent until subscription and every subscription sends again. get and
 * post emit the response body; getUrl sends HEAD and emits the Content-Type, or "" when there is
 * none. A non-2xx response is read and thrown as HttpException, whose message looks like "HTTP 404
 * <body>".
 */
package com.obdaro.mlndata.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import rx.Observable
import rx.schedulers.Schedulers

/**
 * HTTP calls to the MLN API (paths are relative to [baseUrl]) and to any URL, run on the io
 * scheduler. A response outside 2xx is an [HttpException].
 */
class NetworkService(private val baseUrl: String) {
    /**
     * The body is kept only inside the message; code stays readable for callers.
     */
    class HttpException(val code: Int, body: String) : IOException("HTTP $code $body")

    /** Emits the Content-Type of [url]. */
    fun getUrl(url: String): Observable<String> = request(url, "HEAD", null).map { it.first.orEmpty() }

    fun get(path: String): Observable<String> = request(baseUrl + path, "GET", null).map { it.second }

    /**
     * Values are URL-encoded and keys are not, so {"q" to "a b"} is sent as "q=a+b".
     */
    fun post(path: String, form: Map<String, String>): Observable<String> =
        request(baseUrl + path, "POST", form.entries.joinToString("&") {
            it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
        }).map { it.second }

    private fun request(url: String, method: String, form: String?): Observable<Pair<String?, String>> =
        Observable.fromCallable {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (form != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // Writing the body makes the connection a POST upload; toByteArray encodes as
                    // UTF-8.
                    connection.outputStream.use { it.write(form.toByteArray()) }
                }
                // Reading the code sends the request and waits for the response headers.
                val code = connection.responseCode
                // errorStream can be null, which the safe calls below turn into an empty body.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    throw HttpException(code, body)
                }
                Pair(connection.contentType, body)
            } finally {
                // Runs even when HttpException is thrown, so the connection is released either
                // way.
                connection.disconnect()
            }
        }.subscribeOn(Schedulers.io())

    private companion object {
        // Applied separately to connecting and to reading, ten seconds each.
        const val TIMEOUT_MS = 10_000
    }
}
