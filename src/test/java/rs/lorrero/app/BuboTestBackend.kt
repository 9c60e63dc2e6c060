package rs.lorrero.app

import rs.lorrero.app.data.network.BuboApiConfig
import rs.lorrero.app.stub.BuboStubServer

/**
 * One stub backend per test JVM (per Robolectric sandbox). Starting it also points the app's Local
 * backend at it, before anything reads BuboBackendEnvironment.
 */
object BuboTestBackend {
    val server: BuboStubServer by lazy {
        BuboStubServer().start().also { System.setProperty("bubo.localBaseUrl", it.baseUrl) }
    }

    fun config(): BuboApiConfig = BuboApiConfig(baseUrl = server.baseUrl)

    private var counter = 0

    /** A username no other test has used. */
    fun uniqueName(prefix: String): String = "$prefix${System.nanoTime() % 1_000_000}${counter++}"
}
