// Stand-in for the host's crash shield: once a class has crashed, it is reported as crashing.
package E2

object a_2 {

    private val crashing = mutableSetOf<Any>()

    @Synchronized
    fun a(e: Throwable, o: Any) {
        crashing.add(o)
    }

    @Synchronized
    fun b(o: Any): Boolean = o in crashing

}
