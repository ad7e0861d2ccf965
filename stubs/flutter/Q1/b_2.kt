/* Stand-in for the Flutter host's method-call reply (the Flutter engine is not in this repo): [b]
 * answers with a value, [c] says the method is not implemented; the Dart side reads them back. */
package Q1

class b_2 {
    var value: Any? = null
    var notImplemented = false

    /**
     * A second reply just overwrites value here, while Flutter throws when a reply is submitted
     * twice.
     */
    fun b(value: Any?) {
        this.value = value
    }

    fun c() {
        notImplemented = true
    }
}
