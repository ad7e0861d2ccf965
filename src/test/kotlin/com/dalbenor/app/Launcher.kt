/*
 * Runs the app end to end from the command line. main packs the arguments into a system property
 * and runs the single test through JUnitCore, so Robolectric's runner sets up the Android
 * environment. The test reads the arguments back, takes out the flag options, and treats the rest
 * as channel calls in triples. After each call, and after the requested services run, settle waits
 * for the backend and WorkManager to go quiet. The printed calls and prefs therefore reflect
 * finished work.
 */
package com.dalbenor.app

import android.content.Intent
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityEvent

import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import backend.MdmBackend

import com.dalbenor.app.kiosk.SoftKioskAccessibilityService
import com.google.gson.Gson

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import kotlin.system.exitProcess

/**
 * The start: launches MainActivity under Robolectric and plays the hosts' part. It starts
 * WorkManager's InitializationProvider as Android would, runs the MDM backend stand-in on
 * loopback, plays the Dart side (each channel call given on the command line, its reply printed),
 * then starts the services the app asked for, delivers the given window changes and broadcasts,
 * and prints what the backend received and the app stored.
 *
 * Arguments: [--status JSON] [--commands JSON] [--window PACKAGE[:TEXT]]... [--broadcast ACTION]...
 * then CHANNEL METHOD JSON... ; `{backend}` in a JSON argument stands for the stand-in's URL.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The sandbox loads this class anew, so the arguments travel as a system property.
            System.setProperty("launcher.args", Gson().toJson(args))
            val result = JUnitCore().run(Launcher::class.java)
            // Each failure's stack trace is printed before exit, and the exit code is 0 only for a
            // passing run.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Kept mutable so option can remove the flags it consumes.
        val args = Gson().fromJson(System.getProperty("launcher.args"), Array<String>::class.java).toMutableList()
        // Each pass finds the first remaining flag and removes it, then removes its value, which
        // has shifted into the same index. The sequence ends when the flag is gone. Example:
        // [--window, a:b, --window, c, ch, m, {}] gives [a:b, c] and leaves [ch, m, {}].
        fun option(name: String): List<String> = generateSequence { args.indexOf(name).takeIf { it >= 0 } }
            .map { args.removeAt(it); args.removeAt(it) }.toList()
        // A repeated --status or --commands keeps the last value. Without one, the backend serves
        // an empty object and an empty command list.
        val backend = MdmBackend(option("--status").lastOrNull() ?: "{}", option("--commands").lastOrNull() ?: "[]")
        val windows = option("--window")
        val broadcasts = option("--broadcast")
        // Robolectric's log output goes to stdout, interleaved with the printed results.
        ShadowLog.stream = System.out
        // Runs the androidx startup provider under the app's authority, which initializes the
        // regular WorkManager rather than the test WorkManager of AppTestBase.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalbenor.app.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started; MDM backend stand-in at ${backend.url}")

        // The remaining arguments must come in triples of channel, method and JSON; destructuring
        // a shorter final chunk throws.
        for ((channel, method, json) in args.chunked(3)) {
            @Suppress("UNCHECKED_CAST")
            val arguments = Gson().fromJson(json.replace("{backend}", backend.url), Map::class.java) as Map<String, Any?>
            val reply = activity.invokeMethod(channel, method, arguments)
            println("$channel $method -> " + if (reply.notImplemented) "not implemented" else Gson().toJson(reply.value))
            // Waits for one quiet second so each call's effects land before the next call.
            settle(backend, 1000)
        }

        // Drains the started-service queue. Services started while this loop runs are appended and
        // picked up in the same loop.
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            println("starting service ${intent.component?.className}")
            // The class comes from the intent, so any service the app asked for is built.
            // startCommand passes flags 0 and start id 1.
            Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java), intent)
                .create().startCommand(0, 1)
        }
        // A longer quiet period, since the started services may call the backend and enqueue work.
        settle(backend, 3000)
        println("backend received:")
        backend.calls.forEach { println("  $it") }
        println("activities started:")
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  $it mdm_command=${it.getStringExtra("mdm_command")}") }

        // Created only after the activity queue was drained, so each window's check below sees
        // only the start it caused.
        val kiosk = Robolectric.setupService(SoftKioskAccessibilityService::class.java)
        for (window in windows) {
            val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            // "pkg:text" splits at the first colon; without a colon the text is empty, e.g.
            // com.example.game.
            event.packageName = window.substringBefore(':')
            event.text.add(window.substringAfter(':', ""))
            kiosk.onAccessibilityEvent(event)
            val started = shadowOf(app).nextStartedActivity
            println("window $window -> " + (started?.component?.shortClassName?.let { "$it brought back" } ?: "stays"))
        }
        for (action in broadcasts) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }

        // Sorted maps make the printed prefs stable from run to run.
        for (name in listOf("kiosk_config_prefs", "fms_mdm_prefs", "mdm_prefs")) {
            println("$name: ${app.getSharedPreferences(name, Context.MODE_PRIVATE).all.toSortedMap()}")
        }
        backend.stop()
    }

    /** Waits until no work runs and the backend has had no new request for [quietMillis]. */
    private fun settle(backend: MdmBackend, quietMillis: Long) {
        var quietSince = System.currentTimeMillis()
        var seen = backend.calls.size
        val running = WorkQuery.fromStates(WorkInfo.State.RUNNING)
        // The quiet clock restarts whenever a new backend call arrives or work is running. With
        // 1000 ms and a call at 400 ms, it returns no earlier than about 1400 ms. There is no
        // upper bound.
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            if (backend.calls.size != seen || WorkManager.getInstance(app).getWorkInfos(running).get().isNotEmpty()) {
                seen = backend.calls.size
                quietSince = System.currentTimeMillis()
            }
        }
    }
}
