/*
 * Supplies the optional converter that turns a response body into T.
 */
package interceptor

import converter.ResponseConverter

interface ConverterProvider<T : Any> {
    fun getConverter(): ResponseConverter<T>?
}
