// Stand-in for the Firebase Realtime Database client (not served here): the depth check of a write.
package dbcore

import database.DatabaseException

class ValidationPath(private val path: Path) {

    fun validate(value: Any?) {
        // Only depth is checked; the real client also caps paths at 768 bytes.
        if (path.keys.size + depth(value) > MAX_DEPTH) {
            throw DatabaseException("Path specified exceeds the maximum depth that can be written ($MAX_DEPTH)")
        }
    }

    private fun depth(value: Any?): Int = when (value) {
        is Map<*, *> -> 1 + (value.values.maxOfOrNull(::depth) ?: 0)
        is List<*> -> 1 + (value.maxOfOrNull(::depth) ?: 0)
        else -> 0
    }

    companion object {
        const val MAX_DEPTH = 32
    }

}
