/*
 * Links response handlers into a singly linked chain. Each public operation runs on the first
 * handler whose isApplicable accepts the request id, and otherwise walks the next links. When no
 * handler applies, the fallbacks are fixed: a ResultException with code -10000, no retry, success,
 * or a bare Any cast to T.
 */
package interceptor

import okhttp3.ResponseBody

import com.lib.base.exception.ResultException

import java.lang.reflect.Type

import org.json.JSONException

abstract class AbstractResponseInterceptor<T : Any> : ConverterProvider<T> {

    private var next: AbstractResponseInterceptor<T>? = null

    fun createError(response: T, requestId: String?): ResultException {
        if (isApplicable(requestId)) {
            return buildError(response, requestId)
        }
        return next?.createError(response, requestId) ?: ResultException(-10000, "网络异常")
    }

    fun canRetry(responseBody: T, requestId: String?): Boolean {
        if (isApplicable(requestId)) {
            return shouldRetry(responseBody, requestId)
        }
        return next?.canRetry(responseBody, requestId) ?: false
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(JSONException::class)
    fun parseBody(body: ResponseBody, type: Type, requestId: String?): T {
        // Parsing also needs a converter, so an applicable handler without one passes the body on
        // to next.
        if (isApplicable(requestId) && getConverter() != null) {
            return getConverter()!!.convert(body, type)
        }
        return next?.parseBody(body, type, requestId) ?: Any() as T
    }

    fun checkSuccess(response: T, requestId: String?): Boolean {
        if (isApplicable(requestId)) {
            return isSuccess(response, requestId)
        }
        return next?.checkSuccess(response, requestId) ?: true
    }

    protected abstract fun buildError(response: T, requestId: String?): ResultException

    protected abstract fun shouldRetry(response: T, requestId: String?): Boolean

    protected abstract fun isSuccess(response: T, requestId: String?): Boolean

    /**
     * This returns true by default, so a handler that doesn't override it answers every request
     * and later handlers are never reached.
     */
    open fun isApplicable(@Suppress("UNUSED_PARAMETER") requestId: String?): Boolean {
        return true
    }

    fun setNext(interceptor: AbstractResponseInterceptor<T>?) {
        this.next = interceptor
    }
}
