package com.galvono.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.RemoteViews
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galvono.app.MainActivity
import com.galvono.app.YimuApp
import com.galvono.testing.StubBackend
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * Robolectric's AppWidgetManager, except that the RemoteViews are kept as sent: Glance builds them from the library's
 * own layouts, which have no resource table in this build, so they can't be inflated here.
 */
@Implements(AppWidgetManager::class)
class KeepingAppWidgetManager : ShadowAppWidgetManager() {
    @Implementation
    public override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        sent += views
    }

    companion object {
        val sent = CopyOnWriteArrayList<RemoteViews>()
    }
}

/** The home-screen widget lists the dashboard items from the backend, opens the app, and refreshes. */
@RunWith(RobolectricTestRunner::class)
// Glance's session timer reads the clock in androidx.glance.session: instrumented, it follows Robolectric's clock.
@Config(shadows = [KeepingAppWidgetManager::class], instrumentedPackages = ["androidx.glance.session"])
class YimuWidgetTest {
    private val app: YimuApp = ApplicationProvider.getApplicationContext()
    private val provider = ComponentName(app, YimuWidgetReceiver::class.java)
    private val widgetId = 7

    @Before fun setUp() {
        StubBackend.ensureRunning()
        KeepingAppWidgetManager.sent.clear()
        val manager = Shadow.extract<KeepingAppWidgetManager>(AppWidgetManager.getInstance(app))
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { provider = this@YimuWidgetTest.provider })
        manager.bindAppWidgetId(widgetId, provider)
    }

    // Tests in one JVM share the device id (DataStore instances are per process): leave the backend as found.
    @After fun tearDown() = runBlocking {
        runCatching { app.repository.removeSubscription(102) }
        runCatching { app.repository.removeSubscription(104) }
        Unit
    }

    @Test fun listsDashboardItemsOpensTheAppAndRefreshFetchesAgain() = runBlocking {
        runCatching { app.repository.removeSubscription(104) } // 布伦特原油, added below
        app.repository.addSubscription("gold.sge")
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
        val first = content(awaitUpdate())
        assertTrue(first.texts.toString(), "上海金" in first.texts)
        assertTrue("↻ 刷新" in first.texts)

        // Tapping the widget opens the app.
        first.intents.first { shadowOf(it).isActivity && shadowOf(it).savedIntent.component?.className == MainActivity::class.java.name }.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A card added meanwhile shows after a refresh. Glance keeps a widget's session about 45 s after an update, and
        // an update inside it only recomposes, so the tap comes once the session has ended, as a later tap would.
        app.repository.addSubscription("oil.brent")
        awaitSessionEnd()
        val before = KeepingAppWidgetManager.sent.size
        assertFalse("布伦特原油" in content(KeepingAppWidgetManager.sent.last()).texts)
        first.intents.single { shadowOf(it).isBroadcast }.send() // the refresh text's RefreshAction
        val refreshed = content(awaitUpdate(after = before))
        assertTrue(refreshed.texts.toString(), "布伦特原油" in refreshed.texts)
        assertTrue("上海金" in refreshed.texts)
    }

    private fun awaitUpdate(after: Int = 0): RemoteViews {
        awaitMain("the widget was not updated") { KeepingAppWidgetManager.sent.size > after }
        return KeepingAppWidgetManager.sent.last()
    }

    private fun awaitSessionEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val work = WorkManager.getInstance(app)
        awaitMain("the widget session did not end") {
            work.getWorkInfosByTag("androidx.glance.session.SessionWorker").get().none { it.state == WorkInfo.State.RUNNING }
        }
    }

    /** Runs the main looper (Glance's sessions run there) while the backend answers on other threads. */
    private fun awaitMain(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { what }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private class Content(val texts: MutableList<String> = mutableListOf(), val intents: MutableList<PendingIntent> = mutableListOf())

    /** The texts and click intents that RemoteViews carry, nested views and list items included. */
    private fun content(views: RemoteViews): Content = Content().also { walk(views, it, HashSet()) }

    private fun walk(o: Any?, out: Content, seen: MutableSet<Any>) {
        when (o) {
            null, is String -> Unit
            is PendingIntent -> out.intents += o
            is Iterable<*> -> o.forEach { walk(it, out, seen) }
            is Array<*> -> o.forEach { walk(it, out, seen) }
            is Map<*, *> -> o.values.forEach { walk(it, out, seen) }
            else -> {
                if (!o.javaClass.name.startsWith("android.widget.RemoteViews") && !o.javaClass.name.startsWith("android.widget.RemoteCollectionItems")) return
                if (!seen.add(o)) return
                var c: Class<*>? = o.javaClass
                while (c != null && c != Any::class.java) {
                    for (f in c.declaredFields) {
                        if (java.lang.reflect.Modifier.isStatic(f.modifiers) || f.type.isPrimitive) continue
                        f.isAccessible = true
                        val v = f.get(o)
                        if (f.name == "mValue" && v is CharSequence) out.texts += v.toString() else walk(v, out, seen)
                    }
                    c = c.superclass
                }
            }
        }
    }
}
