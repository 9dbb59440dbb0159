// Stand-in for a shared flag of the host's libraries.
package k2

import java.util.concurrent.atomic.AtomicBoolean

object d_2 {
    @JvmField val a = Any()
    @JvmField val f = AtomicBoolean()
}
