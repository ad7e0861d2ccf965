/* Stand-in for the Flutter host's method call (the Flutter engine is not in this repo): [e] is the
 * method name, [v] reads one argument by its key. */
package Y

class c_2(@JvmField val e: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> v(key: String): T? = arguments[key] as T?
}
