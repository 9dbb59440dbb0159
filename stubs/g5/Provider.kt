// Stand-in for a provider type of the host's libraries and the callback that receives one.
package g5

fun interface b_2 {

    fun get(): Any?

}

interface a_2 {

    fun g(provider: b_2)

}
