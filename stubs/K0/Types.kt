// Stand-in for the renderer's pending work (p_2: a lock c and its value f) and a format type (j).
package K0

class p_2 {
    @JvmField val c = Any()
    @JvmField var f: Any? = null
}

class j
