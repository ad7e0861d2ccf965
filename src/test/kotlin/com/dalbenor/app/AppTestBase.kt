/*
 * Base class for the app's Robolectric tests. Each test gets a WorkManager whose work runs
 * synchronously on the thread that enqueues it. The After step waits for running workers before
 * closing the work database. Helpers read prefs by name, launch MainActivity through its full
 * create-start-resume setup, call a channel method as the Dart side would, and poll a condition
 * while the main looper drains.
 */
package com.dalbenor.app

import android.content.Context
import android.content.Intent
import android.os.Looper

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Robolectric with a test WorkManager; the app's prefs and activity as the program joins them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app = RuntimeEnvironment.getApplication()

    @Before
    fun initWorkManager() {
        // This runs in @Before so it precedes any WorkManager.getInstance call in a test.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Lets the workers that a test started (the heartbeat runs at once) end before the database closes. */
    @After
    fun closeWorkManager() {
        val running = WorkQuery.fromStates(WorkInfo.State.RUNNING)
        // Without this wait, a worker still running would be writing to a closed database.
        await { WorkManager.getInstance(app).getWorkInfos(running).get().isEmpty() }
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    protected fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** A Dart-side call through the activity's registered channel handlers: the reply's value. */
    protected fun MainActivity.call(channel: String, method: String, vararg args: Pair<String, Any?>): Any? {
        val reply = invokeMethod(channel, method, mapOf(*args))
        // An unhandled method fails the test instead of returning a null value that could pass as
        // a result.
        assertTrue("$method is implemented", !reply.notImplemented)
        return reply.value
    }

    /** Coroutine work runs on Dispatchers.Default: polls [done] while the main looper idles. */
    protected fun await(done: () -> Boolean) {
        // Ten-second deadline: a condition still false by then fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Idling runs the callbacks posted to the main looper, which do not run by themselves
            // while the test thread sleeps.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
