/*
 * Never retries, parses bodies with DefaultResponseConverter and judges BaseResponse results by
 * their code; other result types count as success.
 */
package interceptor

import com.google.gson.Gson

import com.lib.base.exception.ResultException

import converter.DefaultResponseConverter
import converter.ResponseConverter

import model.BaseResponse

class ErrorInterceptor<T : Any> : AbstractResponseInterceptor<T>() {

    override fun getConverter(): ResponseConverter<T> {
        return DefaultResponseConverter()
    }

    public override fun buildError(response: T, requestId: String?): ResultException {
        // The message is the server message, then a newline, then the whole response serialised to
        // JSON with Gson.
        if (response is BaseResponse) {
            return ResultException(
                response.code,
                "${response.message}\n${Gson().toJson(response)}"
            )
        }
        return ResultException(-10000, "网络异常")
    }

    public override fun isSuccess(response: T, requestId: String?): Boolean {
        if (response is BaseResponse) {
            // Codes 0 and 1 both count as success; any other code, such as 2, fails.
            return response.code == 0 || response.code == 1
        }
        return true
    }

    public override fun shouldRetry(response: T, requestId: String?): Boolean {
        return false
    }
}
