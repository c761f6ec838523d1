package com.galvono.testing

import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * Runs the app's coroutines (LaunchedEffect, rememberCoroutineScope) on the main thread, as a device does. Under a
 * Compose rule's default (unconfined) dispatcher an effect goes on on whichever thread resumes it, e.g. OkHttp's
 * after a backend call. Here the effects queue on a StandardTestDispatcher, and the queue is run on the main thread
 * each time the main looper is idled for the rule (Espresso's idling check) and as the rule's clock advances. That
 * check also applies state written outside a frame, which a device's GlobalSnapshotManager does on the main thread:
 * under Robolectric its pending turn can be dropped with the main looper's queue when a test ends.
 */
class MainThreadEffects : IdlingResource {
    val dispatcher = StandardTestDispatcher()

    override fun getName() = "MainThreadEffects"

    override fun isIdleNow(): Boolean {
        dispatcher.scheduler.runCurrent()
        Snapshot.sendApplyNotifications()
        return true
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit

    /** Registers this queue for [rule]'s test, in place of an earlier test's. */
    fun <R : ComposeTestRule> drainedBy(rule: R): R {
        IdlingRegistry.getInstance().run {
            unregister(*resources.filterIsInstance<MainThreadEffects>().toTypedArray())
            register(this@MainThreadEffects)
        }
        return rule
    }
}

inline fun <reified A : ComponentActivity> mainThreadAndroidComposeRule() =
    MainThreadEffects().run { drainedBy(createAndroidComposeRule<A>(dispatcher)) }

fun mainThreadComposeRule() = MainThreadEffects().run { drainedBy(createComposeRule(dispatcher)) }

fun mainThreadEmptyComposeRule() = MainThreadEffects().run { drainedBy(createEmptyComposeRule(dispatcher)) }
