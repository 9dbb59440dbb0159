// Stand-in for the Firebase Realtime Database client (not served here; its server can't be had):
// a location in the tree, as its keys.
package dbcore

data class Path(val keys: List<String>) {

    /** Parses "a/b", ignoring empty segments. */
    constructor(text: String) : this(text.split('/').filter { it.isNotEmpty() })

    val front: String?
        get() = keys.firstOrNull()

    fun isEmpty(): Boolean = keys.isEmpty()

    fun child(key: String): Path = Path(keys + key)

    fun child(path: Path): Path = Path(keys + path.keys)

    /** Whether [other] is this path or lies below it. */
    fun contains(other: Path): Boolean = other.keys.size >= keys.size && other.keys.subList(0, keys.size) == keys

    override fun toString(): String = "/" + keys.joinToString("/")

    companion object {
        @JvmField val EMPTY = Path(emptyList<String>())
        const val INFO_KEY = ".info"
        const val PRIORITY_KEY = ".priority"
    }

}
