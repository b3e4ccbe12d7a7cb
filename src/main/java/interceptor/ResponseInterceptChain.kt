/*
 * Runs one response body through a chain of handlers. The builder links handlers in order, and
 * build appends the globally configured handler last. The url serves as the request id for every
 * handler. parse must run before getError, shouldRetry or isSuccess, because they read the
 * lateinit realResponse.
 */
package interceptor

import okhttp3.ResponseBody

import config.NetworkConfig

import java.lang.reflect.Type

import org.json.JSONException

class ResponseInterceptChain<T : Any> private constructor(builder: Builder<T>) {

    private val url: String = builder.getUrl()
    private val body: ResponseBody = builder.getBody()
    private val type: Type = builder.getType()
    private val interceptor: AbstractResponseInterceptor<T> = builder.head
    lateinit var realResponse: T

    class Builder<T : Any>(
        private val url: String,
        private val body: ResponseBody,
        private val type: Type
    ) {
        /**
         * head is public so that the private constructor can read it.
         */
        lateinit var head: AbstractResponseInterceptor<T>
        private lateinit var tail: AbstractResponseInterceptor<T>

        /**
         * Null handlers are skipped. The first non-null handler becomes head, and each later one
         * is linked after the current tail.
         */
        fun addInterceptor(interceptor: AbstractResponseInterceptor<T>?): Builder<T> {
            if (interceptor == null) {
                return this
            }
            if (!this::head.isInitialized) {
                head = interceptor
            } else {
                tail.setNext(interceptor)
            }
            tail = interceptor
            return this
        }

        fun build(): ResponseInterceptChain<T> {
            // The globally configured interceptor always ends the chain
            addInterceptor(NetworkConfig.getInstance().getResponseInterceptor() as AbstractResponseInterceptor<T>)
            return ResponseInterceptChain(this)
        }

        fun getBody() = body

        fun getType() = type

        fun getUrl() = url
    }

    fun getError() = interceptor.createError(realResponse, url)

    fun shouldRetry() = interceptor.canRetry(realResponse, url)

    @Throws(JSONException::class)
    fun parse() {
        realResponse = interceptor.parseBody(body, type, url)
    }

    fun isSuccess() = interceptor.checkSuccess(realResponse, url)
}
