// Stand-in for a switch callback type of the host's libraries.
package l6

interface b_2 {

    fun i(enabled: Boolean)

}
