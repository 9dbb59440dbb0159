// Stand-in for the Firebase Realtime Database client (not served here): writes at several paths
// relative to one location, applied together.
package dbcore

import dbnode.Node

class CompoundWrite(private val writes: Map<Path, Node>) {

    fun apply(node: Node): Node = writes.entries.fold(node) { result, (path, value) -> result.updateChild(path, value) }

    companion object {
        fun fromPathMerge(merge: Map<Path, Node>): CompoundWrite = CompoundWrite(merge)
    }

}
