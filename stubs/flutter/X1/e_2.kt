/*
 * Stand-in for the Flutter host's activity base (the Flutter engine and the Dart UI are not in
 * this repo). It holds one method-call handler per channel name, as the app registers them, and
 * [invokeMethod] is the Dart side's part: it sends a call to a channel and hands back the reply.
 */
package X1

import Q1.b_2
import Y.c_2
import android.app.Activity
import i2.l_2

open class e_2 : Activity() {
    private val handlers = mutableMapOf<String, l_2>()

    fun setMethodCallHandler(channel: String, handler: l_2) {
        handlers[channel] = handler
    }

    /** A channel with no handler answers "not implemented", as Flutter does. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>): b_2 {
        val reply = b_2()
        // Runs the handler synchronously, unlike Flutter, where Dart receives the reply
        // asynchronously.
        handlers[channel]?.d(c_2(method, arguments), reply) ?: reply.c()
        return reply
    }
}
