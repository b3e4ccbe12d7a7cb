/*
 * Sends requests through apiService in three shapes (form parameters, a raw body and a JSON body)
 * and turns each reply into a result stream. Each reply is parsed by a ResponseInterceptChain
 * built from the per-call converter and the responseConverter given at construction. Thrown errors
 * are mapped to a ResultException by CrashHandler. The requestWith methods validate input and hand
 * back the stream unsubscribed. The execute methods subscribe at once and forward every event to
 * the BrowserCallback.
 */
package app.request

import android.text.TextUtils
import android.util.Log
import api.BaseApi
import app.crash.CrashHandler
import bean.RequestBody
import c9.c0_2
import c9.e0_2
import c9.y_2
import callback.BaseCallback
import callback.BrowserCallback
import com.google.gson.d_2
import com.lib.base.exception.ResultException
import interceptor.AbstractResponseInterceptor
import interceptor.ResponseInterceptChain
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import m7.h_2
import q7.f_2
import subscriber.BaseSubscriber

class RequestInitiator(
    private val apiService: BaseApi,
    private val responseConverter: AbstractResponseInterceptor<*>?
) : Initiator {

    /**
     * Turns any throwable into a ResultException through CrashHandler and returns it through
     * h_2.d, the same call the validation paths use for their 1006 failures.
     */
    private fun <T> toErrorResult(throwable: Throwable): h_2<T> {
        val resultException = CrashHandler.toResultException(throwable)
        return h_2.d(resultException)
    }

    /**
     * Captures apiUrl, converter and responseType so that every reply handed to the returned
     * function gets its own chain in parseResponse.
     */
    private fun <T> responseMapper(
        apiUrl: String,
        converter: AbstractResponseInterceptor<T>?,
        responseType: Type
    ): f_2<e0_2, h_2<T>> {
        return f_2 { response ->
            parseResponse(apiUrl, responseType, converter, this, response)
        }
    }

    private fun <T> parseResponse(
        apiUrl: String,
        responseType: Type,
        converter: AbstractResponseInterceptor<T>?,
        requestInitiator: RequestInitiator,
        response: e0_2
    ): h_2<T> {
        // The per-call converter is added before the instance-wide responseConverter. Either may
        // be null and is passed on as is.
        val chain = ResponseInterceptChain.Builder(apiUrl, response, responseType)
            .addInterceptor(converter)
            .addInterceptor(requestInitiator.responseConverter)
            .build()
        chain.parse()
        // There are three outcomes. A retry request gives h_2.c(), success gives h_2.k with the
        // response cast to T, and anything else gives h_2.d with the chain's error. The cast is
        // unchecked because T is erased, so a mismatch shows up only where the value is used.
        return if (!chain.shouldRetry()) {
            if (chain.isSuccess()) h_2.k(
                chain.getResponse() as T?
            ) else h_2.d(
                chain.getError()
            )
        } else h_2.c()
    }

    // Type argument of the callback's first generic interface; Any when it cannot be resolved
    private fun <T> getResponseType(responseCallback: BaseCallback<T>): Type {
        var resultType: Type = Any::class.java
        try {
            // For object : BaseCallback<User> the first generic interface is BaseCallback<User>,
            // so User is returned. An empty array or a non-parameterized first interface throws
            // inside the try and leaves Any.
            val genericInterfaces = responseCallback.javaClass.genericInterfaces
            val genericInterface = genericInterfaces[0]
            resultType = (genericInterface as ParameterizedType).actualTypeArguments[0]
        } catch (e: Exception) {
        }
        return resultType
    }

    /**
     * Returns true to mean invalid, and only for an empty url. Otherwise it logs the keys of both
     * maps and returns false.
     */
    private fun checkParams(
        url: String, requestParams: Map<String, String>, headers: Map<String, String>
    ): Boolean {
        var result = false
        if (TextUtils.isEmpty(url)) {
            Log.e("RequestInitiator", "The first param \"String url\" should not be empty!")
            return true
        }

        Log.e(
            "RequestInitiator",
            "methodParamIllegal: " + d_2().r(requestParams.keys)
        )
        Log.e(
            "RequestInitiator",
            "methodParamIllegal: " + d_2().r(headers.keys)
        )

        return result
    }

    override fun <T> executeBean(
        apiUrl: String,
        requestBodyWrapper: RequestBody,
        converter: AbstractResponseInterceptor<T>?,
        responseCallback: BrowserCallback<T>
    ) {
        // Subscribes at once; each BaseSubscriber event is passed unchanged to the same-named
        // BrowserCallback method.
        requestWithBean(apiUrl, requestBodyWrapper, converter, responseCallback)
            .a(object : BaseSubscriber<T?>() {
                override fun onFailure(e: ResultException) {
                    responseCallback.onFailure(e)
                }

                override fun onFinish() {
                    responseCallback.onFinish()
                }

                override fun onBegin() {
                    responseCallback.onBegin()
                }

                override fun onResult(result: T & Any) {
                    responseCallback.onResult(result)
                }
            })
    }

    override fun <T> executeParams(
        apiUrl: String,
        requestParams: Map<String, String>,
        headers: Map<String, String>,
        converter: AbstractResponseInterceptor<T>?,
        responseCallback: BrowserCallback<T>
    ) {
        // Same forwarding as executeBean, over the form-parameter request.
        requestWithParams(apiUrl, requestParams, headers, converter, responseCallback)
            .a(object : BaseSubscriber<T?>() {
                override fun onFailure(e: ResultException) {
                    responseCallback.onFailure(e)
                }

                override fun onFinish() {
                    responseCallback.onFinish()
                }

                override fun onBegin() {
                    responseCallback.onBegin()
                }

                override fun onResult(result: T & Any) {
                    responseCallback.onResult(result)
                }
            })
    }

    override fun <T> executeJsonBody(
            apiUrl: String,
            requestBodyWrapper: RequestBody,
            converter: AbstractResponseInterceptor<T>?,
            responseCallback: BrowserCallback<T>
    ) {
        // Same forwarding as executeBean, over the JSON-body request.
        requestWithJsonBody(apiUrl, requestBodyWrapper, converter, responseCallback)
            .a(object : BaseSubscriber<T?>() {
                override fun onFailure(e: ResultException) {
                    responseCallback.onFailure(e)
                }

                override fun onFinish() {
                    responseCallback.onFinish()
                }

                override fun onBegin() {
                    responseCallback.onBegin()
                }

                override fun onResult(result: T & Any) {
                    responseCallback.onResult(result)
                }
            })
    }

    fun <T> requestWithParams(
        apiUrl: String,
        requestParams: Map<String, String>,
        headers: Map<String, String>,
        converter: AbstractResponseInterceptor<T>?,
        responseCallback: BaseCallback<T>
    ): h_2<T?> {
        // Invalid input yields a failed result with code 1006, and apiService is not called.
        if (checkParams(apiUrl, requestParams, headers)) {
            return h_2.d(
                ResultException(
                    1006,
                    "参数异常"
                )
            )
        }
        // The callback is used only to find the type the reply is parsed into.
        val responseType = getResponseType(responseCallback)
        // The response mapper and then the error mapper are attached, so failures reach
        // subscribers as ResultException from toErrorResult.
        return apiService.requestParams(apiUrl, requestParams, headers)
            .r(v7.a_2.a())
            .t(v7.a_2.a())
            .f(responseMapper(apiUrl, converter, responseType))
            .n(errorMapper())
            .l(l7.b_2.e())
    }

    fun <T> requestWithBean(
        apiUrl: String,
        requestBodyWrapper: RequestBody?,
        converter: AbstractResponseInterceptor<T>?,
        responseCallback: BaseCallback<T>
    ): h_2<T?> {
        // A null wrapper or empty content fails with 1006 before any call, which is what makes
        // content!! below hold.
        if (requestBodyWrapper == null || TextUtils.isEmpty(requestBodyWrapper.content)) {
            return h_2.d(
                ResultException(
                    1006,
                    "参数异常"
                )
            )
        }
        val responseType = getResponseType(responseCallback)
        // The body is made from content and contentType. Apart from the api method, the pipeline
        // is the same as in requestWithParams.
        return apiService.requestBean(
            apiUrl,
            c0_2.a.e(requestBodyWrapper.content!!, y_2.d.a(requestBodyWrapper.contentType))
        )
            .r(v7.a_2.a())
            .t(v7.a_2.a())
            .f(responseMapper(apiUrl, converter, responseType))
            .n(errorMapper())
            .l(l7.b_2.e())
    }

    fun <T> requestWithJsonBody(
        apiUrl: String,
        requestBodyWrapper: RequestBody?,
        converter: AbstractResponseInterceptor<T>?,
        responseCallback: BaseCallback<T>
    ): h_2<T?> {
        if (requestBodyWrapper == null || TextUtils.isEmpty(requestBodyWrapper.content)) {
            return h_2.d(
                ResultException(
                    1006,
                    "参数异常"
                )
            )
        }
        val responseType = getResponseType(responseCallback)
        // Identical to requestWithBean except that the body goes through requestJsonBody.
        return apiService.requestJsonBody(
            apiUrl,
            c0_2.a.e(
                requestBodyWrapper.content!!,
                y_2.d.a(requestBodyWrapper.contentType)
            )
        )
            .r(v7.a_2.a())
            .t(v7.a_2.a())
            .f(responseMapper(apiUrl, converter, responseType))
            .n(errorMapper())
            .l(l7.b_2.e())
    }

    /**
     * Generic per call so its type matches each stream of T?; every error is delegated to
     * toErrorResult.
     */
    private fun <T> errorMapper(): f_2<Throwable, h_2<T?>> {
        return f_2 { throwable -> toErrorResult<T?>(throwable) }
    }
}
