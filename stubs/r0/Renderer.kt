// Stand-in for the media player's renderer: a lock (a) guarding its pending work (H), and its wake-up listener.
package r0

open class b_2 {
    @JvmField val a = Any()
    @JvmField var H: K0.p_2? = null
}

fun interface E_2 {

    fun a()

}
