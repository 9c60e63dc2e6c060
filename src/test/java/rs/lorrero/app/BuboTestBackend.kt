/*
 * Owns a single lazily started stub server and the calls tests make against it: building an API
 * config, registering users, signing the app in, simulating an outage and launching MainActivity.
 * Order matters, because the first access to server sets the bubo.localBaseUrl property that the
 * Local backend reads. waitForText polls the semantics tree because replies land off the main
 * thread.
 */
package rs.lorrero.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import rs.lorrero.app.data.network.BuboApiClient
import rs.lorrero.app.data.network.BuboApiConfig
import rs.lorrero.app.data.network.BuboAuthRepository
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboBackendPreferences
import rs.lorrero.app.data.network.BuboCookieJar
import rs.lorrero.app.stub.BuboStubServer

/**
 * One stub backend per test JVM (per Robolectric sandbox). Starting it also points the app's Local
 * backend at it, before anything reads BuboBackendEnvironment.
 */
object BuboTestBackend {
    /**
     * by lazy starts the server once, on first access, and sets the system property in the same
     * step. Later accesses return that same instance.
     */
    val server: BuboStubServer by lazy {
        BuboStubServer().start().also { System.setProperty("bubo.localBaseUrl", it.baseUrl) }
    }

    /**
     * Reads the stub's base URL on each call. That URL stays valid after whileServerIsDown,
     * because the restart reuses the port.
     */
    fun config(): BuboApiConfig = BuboApiConfig(baseUrl = server.baseUrl)

    /**
     * Appended after the time part so that names differ within a run. For example, prefix "u", a
     * remainder of 42017 and a counter of 3 give "u420173".
     */
    private var counter = 0

    /** A username no other test has used. */
    fun uniqueName(prefix: String): String = "$prefix${System.nanoTime() % 1_000_000}${counter++}"

    /** Registers a user on the stub without touching the app's session. */
    fun registerUser(name: String, password: String = "pw12345") {
        // Goes straight to the stub through server.request, so no app cookie jar sees this
        // registration.
        server.request("POST", "api/register", mapOf("username" to name, "email" to "$name@mail.example", "password" to password))
    }

    /** Registers [name] and stores its session cookie, as if it had signed in before. */
    fun signInAs(name: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cookieJar = BuboCookieJar(context)
        // runBlocking makes registration finish before signInAs returns, so a test can launch the
        // app immediately afterwards.
        runBlocking {
            BuboAuthRepository(BuboApiClient.createService(config(), cookieJar), cookieJar)
                .register(name, "$name@mail.example", "pw12345")
        }
    }

    /** Runs [block] with the stub stopped, then starts it again on the same port. */
    fun whileServerIsDown(block: () -> Unit) {
        // The port is kept before stopping so that the restart binds the same one, which keeps
        // config() and the property's URL matching.
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            // This runs in finally, so the stub comes back even when block throws, and later tests
            // in the same JVM still find it up.
            server.start(port)
        }
    }

    /** Starts MainActivity on the stub backend, the way the debug backend choice points it there. */
    fun launchApp(intent: Intent? = null, environment: BuboBackendEnvironment = BuboBackendEnvironment.Local): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // This is evaluated only to force the lazy server to start and set bubo.localBaseUrl
        // before the activity reads its backend.
        server
        // Robolectric starts no content providers, so WorkManager gets its test setup here.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The environment is stored before launch so that MainActivity reads it as it starts.
        BuboBackendPreferences(context).setEnvironment(environment)
        return ActivityScenario.launch(intent ?: Intent(context, MainActivity::class.java))
    }
}

/** Waits until a node shows [text] (network replies arrive on other threads). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    // waitUntil re-checks the condition until the timeout and throws if it never holds. With
    // substring false, a node's text must match exactly.
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
}
