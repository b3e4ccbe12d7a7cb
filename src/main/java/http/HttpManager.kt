/*
 * Builds each request on the caller's thread: provider headers, then the call's own headers, and
 * the url resolved by UrlUtils.buildUrl. onStart is posted to the main thread, the exchange runs
 * on a two-thread daemon pool, and the body becomes T through the converter or the callback's
 * declared type. Success posts onSuccess then onComplete; a failure posts only onError.
 */
package http

import android.os.Handler
import android.os.Looper
import app.crash.CrashHandler
import callback.HttpCallback
import com.lib.base.exception.ResultException
import converter.ResponseConverter
import network.UrlUtils
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The app's HTTP client. A request runs on a small pool and its callback is called on the main
 * thread. A url that does not start with "http" is a path on AppConfig.serverUrl.
 */
class HttpManager private constructor() {

    /**
     * Daemon threads do not keep the process alive; a third concurrent request waits for a free
     * thread.
     */
    private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "http").apply { isDaemon = true } }
    private var headersProvider: (() -> Map<*, *>?)? = null

    /** Called on every request; its headers go with it. */
    fun setHeadersProvider(provider: () -> Map<*, *>?) {
        headersProvider = provider
    }

    fun <T> get(url: String, params: Map<String, Any?>?, headers: Map<String, String>?,
                converter: ResponseConverter<T>?, callback: HttpCallback<T>) {
        // Example: params q="a b" and p=null give q=a+b&p=, in the map's order, each part
        // URL-encoded as UTF-8.
        val query = params.orEmpty().entries.joinToString("&") { enc(it.key) + "=" + enc(it.value?.toString() ?: "") }
        // A url that already has ? gets &: /a?x=1 with q=2 becomes /a?x=1&q=2.
        val full = if (query.isEmpty()) url else url + (if (url.contains("?")) "&" else "?") + query
        send("GET", full, headers, null, converter, callback)
    }

    fun <T> post(url: String, body: StringBody, converter: ResponseConverter<T>?, callback: HttpCallback<T>) {
        send("POST", url, null, body, converter, callback)
    }

    private fun <T> send(method: String, url: String, headers: Map<String, String>?, body: StringBody?,
                         converter: ResponseConverter<T>?, callback: HttpCallback<T>) {
        val all = HashMap<String, String>()
        // Null keys are skipped and null values are sent as empty text.
        headersProvider?.invoke()?.forEach { (k, v) -> if (k != null) all[k.toString()] = v?.toString() ?: "" }
        // Call headers go in last, replacing a provider header of the same name.
        if (headers != null) all.putAll(headers)
        val target = UrlUtils.buildUrl(url)
        // Posted before the task is queued, so onStart comes before onSuccess or onError on the
        // main thread.
        onMain { callback.onStart() }
        executor.execute {
            try {
                val value = convert(request(method, target, all, body), converter, callback)
                onMain {
                    callback.onSuccess(value)
                    callback.onComplete()
                }
            } catch (e: ResultException) {
                onMain { callback.onError(e) }
            } catch (e: Throwable) {
                // Any other throwable, such as an IOException or a converter or JSON failure, is
                // mapped to a ResultException by CrashHandler.
                val error = with(CrashHandler) { e.toResultException() }
                onMain { callback.onError(error) }
            }
        }
    }

    private fun request(method: String, url: String, headers: Map<String, String>, body: StringBody?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", body.contentType)
                conn.outputStream.use { it.write(body.content.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode performs the exchange; a 404 throws ResultException(1003, "HTTP
            // 404") without reading the body.
            val code = conn.responseCode
            // the same code CrashHandler gives an HTTP error
            if (code !in 200..299) throw ResultException(1003, "HTTP $code")
            return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> convert(text: String, converter: ResponseConverter<T>?, callback: HttpCallback<T>): T {
        if (converter != null) return converter.convert(text)
        // Only a callback declaring JSONObject as T gets parsed JSON; any other T, or one that
        // cannot be found, gets the raw text.
        return (if (bodyType(callback.javaClass) == JSONObject::class.java) JSONObject(text) else text) as T
    }

    /** T of the callback's class, as declared (new HttpCallback<JSONObject>() {...}). */
    private fun bodyType(type: Class<*>): Type? {
        var c: Class<*>? = type
        while (c != null) {
            // Walks up the superclasses, checking only the interfaces each class declares
            // directly.
            for (t in c.genericInterfaces) {
                if (t is ParameterizedType && t.rawType == HttpCallback::class.java) return t.actualTypeArguments[0]
            }
            c = c.superclass
        }
        return null
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val manager by lazy { HttpManager() }

        @JvmStatic
        fun getInstance(): HttpManager = manager
    }
}
