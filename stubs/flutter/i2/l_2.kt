/* Stand-in for the Flutter host's method-call handler type (the Flutter engine is not in this repo). */
package i2

import Q1.b_2
import Y.c_2

interface l_2 {
    fun d(call: c_2, result: b_2)
}
