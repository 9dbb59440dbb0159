// Stand-in for the Firebase Realtime Database client (not served here): checks of writes.
package dbutil

import database.DatabaseException

import dbcore.Path
import dbcore.ValidationPath

import dbjson.NodeUtilities

import dbmapper.CustomClassMapper

import dbnode.EmptyNode
import dbnode.Node

object Validation {

    fun validateWritablePath(path: Path) {
        if (path.front == Path.INFO_KEY) {
            throw DatabaseException("Invalid write location: $path")
        }
    }

    /** Every key of every map in the value: not empty and free of . # $ [ ] / */
    fun validateWritableObject(value: Any?) {
        when (value) {
            is Map<*, *> -> for ((key, child) in value) {
                validateKey(key as String)
                validateWritableObject(child)
            }
            is List<*> -> value.forEach(::validateWritableObject)
        }
    }

    /** Each key of the update is a path relative to [path]; no key may be an ancestor of another. */
    fun parseAndValidateUpdate(path: Path, update: Map<String, Any?>): Map<Path, Node> {
        val parsed = LinkedHashMap<Path, Node>()
        for ((key, value) in update) {
            val relative = Path(key)
            relative.keys.forEach(::validateKey)
            parsed[relative] = parseAndValidateWrite(path.child(relative), value, EmptyNode.EMPTY)
        }
        for (ancestor in parsed.keys) {
            for (other in parsed.keys) {
                if (ancestor != other && ancestor.contains(other)) {
                    throw DatabaseException("Path '$ancestor' is an ancestor of '$other' in an update.")
                }
            }
        }
        return parsed
    }

    /** The node that a write of [value] at [path] puts there, once the path and value are checked. */
    fun parseAndValidateWrite(path: Path, value: Any?, priority: Node): Node {
        validateWritablePath(path)
        ValidationPath(path).validate(value)
        val plainValue = CustomClassMapper.convertToPlainJavaTypes(value)
        validateWritableObject(plainValue)
        return NodeUtilities.nodeFromJson(plainValue, priority)
    }

    private fun validateKey(key: String) {
        // This stub rejects every key holding a dot, so .priority, .value and .sv fail here, while
        // Firebase accepts them.
        if (key.isEmpty() || key.any { it in ".#$[]/" }) {
            throw DatabaseException("Invalid key: '$key'. Keys must not be empty or contain '/', '.', '#', '$', '[', or ']'")
        }
    }

}
