package com.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import androidx.datastore.preferences.core.edit
import com.example.data.storage.dataStore
import com.example.data.storage.secretStore
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/** Shared set-up of the tests: empty stores, a validated network, no framework credential service. */
object TestSupport {
    // The edits run off the main thread while it keeps running: an edit's transform runs on its
    // caller's dispatcher, and one still queued there would otherwise never finish.
    @OptIn(DelicateCoroutinesApi::class)
    fun emptyStores(app: Context) {
        val done = GlobalScope.launch(Dispatchers.IO) {
            app.dataStore.edit { it.clear() }
            app.secretStore.edit { it.clear() }
        }
        idleUntil { done.isCompleted }
    }

    fun online(app: Context) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Robolectric's framework credential service never answers: the manifest's provider is used instead. */
    fun localSignInProvider() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    /** A speech recognition service, as a phone has one, so that SpeechRecognizer.isRecognitionAvailable holds. */
    fun recognitionService(app: Context) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "com.example.speech.Recognizer" } },
    )

    /** Lets compose tests host plain composables in a ComponentActivity, which the app's manifest doesn't list. */
    fun hostActivityRule(): TestRule = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            val host = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(host)
            shadowOf(app.packageManager).addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /** Runs the main looper, its clock moving on, until [done] holds (background work may finish meanwhile). */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
