/*
 * Process-wide single instance that hands out Initiator objects keyed by the request options' key.
 * An LruCache keeps up to 10 of them. On a miss it builds a client from the options, sharing the
 * provider's one connectionPool, then builds the retrofit object on it, creates a BaseApi service
 * and wraps that with the options' interceptor in a RequestInitiator. Callers obtain the provider
 * through getOrCreate.
 */
package app.request

import android.util.LruCache
import api.BaseApi
import c9.k_2
import config.RequestConfig
import initiator.BaseInitiatorProvider
import java.util.concurrent.TimeUnit
import options.BaseRequestOptions
import options.DefaultRequestOptions
import retrofit2.adapter.rxjava3.g_2
import retrofit2.q_2

class InitiatorProvider private constructor() : BaseInitiatorProvider {
    private val connectionPool = k_2(10, 15, TimeUnit.SECONDS)

    private var cache = LruCache<String, Initiator>(10)

    override fun getInitiator(requestConfig: RequestConfig?): Initiator {
        // A null config falls back to DefaultRequestOptions. A non-null config that is not a
        // BaseRequestOptions makes this cast throw.
        val config = (requestConfig as BaseRequestOptions?) ?: DefaultRequestOptions()
        val cacheKey = config.key

        // The cache is read without the lock; building and storing happen under the class lock.
        var initiator = cache[cacheKey]
        if (initiator == null) {
            synchronized(InitiatorProvider::class.java) {
                val client = config.client
                    .x()
                    .e(connectionPool)
                    .c()

                val retrofit = q_2.b_2()
                    .d("https://www.hello.com/")
                    .a(g_2.d())
                    .b(t9.a_2.f())
                    .g(client)
                    .e()

                val apiService = retrofit.b(BaseApi::class.java)
                RequestInitiator(apiService, config.interceptor).also { initiator = it }
                cache.put(cacheKey, initiator)
            }
        }

        // initiator is non-null here, either from the cache or assigned in the also block above.
        return initiator!!
    }

    companion object {
        @Volatile
        private var instance: InitiatorProvider? = null
            private get
            private set

        /**
         * Double-checked creation. The volatile instance lets the unlocked first check see a fully
         * published provider, and the second check inside the lock stops two threads from each
         * creating one.
         */
        fun getOrCreate(): InitiatorProvider {
            if (instance == null) {
                synchronized(InitiatorProvider::class.java) {
                    if (instance == null) {
                        instance = InitiatorProvider()
                    }
                }
            }

            return instance!!
        }
    }
}
