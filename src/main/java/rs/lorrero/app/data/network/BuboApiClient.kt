/*
 * Builds Retrofit-backed repositories for auth, chat, threads and notification summaries, each on
 * its own OkHttp client with a cookie jar, a call timeout and a JSON Accept header. Each factory
 * resolves its config first, falling back to the base URL stored in backend preferences when none
 * is given, then calls createService, which wires the HTTP client, base URL and Gson converter
 * into a BuboApiService. Nothing is cached, so each factory call builds a fresh client and
 * service.
 */
package rs.lorrero.app.data.network

import android.content.Context

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import rs.lorrero.app.data.chat.BuboChatRepository
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.threads.BuboThreadsRepository

object BuboApiClient {
    fun createAuthRepository(
        context: Context,
        config: BuboApiConfig? = null
    ): BuboAuthRepository {
        // The same cookie jar goes to both the service and the repository, so the repository works
        // with the cookies this client sends and receives.
        val cookieJar = BuboCookieJar(context)
        val service = createService(
            config = resolveConfig(context, config),
            cookieJar = cookieJar
        )
        return BuboAuthRepository(
            api = service,
            cookieJar = cookieJar
        )
    }

    fun createChatRepository(
        context: Context,
        config: BuboApiConfig? = null
    ): BuboChatRepository {
        // Only the auth repository is handed its cookie jar; the other repositories get a new jar
        // passed to the service alone.
        val service = createService(
            config = resolveConfig(context, config),
            cookieJar = BuboCookieJar(context)
        )
        return BuboChatRepository(service)
    }

    fun createThreadsRepository(
        context: Context,
        config: BuboApiConfig? = null
    ): BuboThreadsRepository {
        val service = createService(
            config = resolveConfig(context, config),
            cookieJar = BuboCookieJar(context)
        )
        return BuboThreadsRepository(service)
    }

    fun createNotificationSummaryRepository(
        context: Context,
        config: BuboApiConfig? = null
    ): BuboNotificationSummaryRepository {
        val service = createService(
            config = resolveConfig(context, config),
            cookieJar = BuboCookieJar(context)
        )
        return BuboNotificationSummaryRepository(service)
    }

    fun createService(
        config: BuboApiConfig = BuboApiConfig(),
        cookieJar: BuboCookieJar,
        gson: Gson = Gson()
    ): BuboApiService {
        val okHttpClient = createOkHttpClient(config = config, cookieJar = cookieJar)
        return Retrofit.Builder()
            .baseUrl(config.normalizedBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(BuboApiService::class.java)
    }

    private fun createOkHttpClient(
        config: BuboApiConfig,
        cookieJar: BuboCookieJar
    ): OkHttpClient {
        // The call timeout bounds the whole call, from connecting through reading the body, and
        // defaults to 30 seconds from the config.
        return OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .callTimeout(config.callTimeoutSeconds, TimeUnit.SECONDS)
            .addInterceptor(
                // Requests JSON unless the caller already set an Accept header.
                Interceptor { chain ->
                    val request = chain.request()
                    val updatedRequest = request.newBuilder()
                        .apply {
                            // A blank Accept header counts as unset and is replaced.
                            if (request.header("Accept").isNullOrBlank()) {
                                header("Accept", "application/json")
                            }
                        }
                        .build()
                    chain.proceed(updatedRequest)
                }
            )
            .build()
    }

    private fun resolveConfig(
        context: Context,
        config: BuboApiConfig?
    ): BuboApiConfig {
        return config ?: BuboApiConfig(
            baseUrl = BuboBackendPreferences(context.applicationContext).currentBaseUrl()
        )
    }
}
