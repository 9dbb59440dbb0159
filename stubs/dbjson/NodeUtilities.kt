// Stand-in for the Firebase Realtime Database client (not served here): plain values to nodes.
package dbjson

import dbnode.ChildrenNode
import dbnode.EmptyNode
import dbnode.KeyOrder
import dbnode.LeafNode
import dbnode.Node

import java.util.TreeMap

object NodeUtilities {

    /** Maps and lists become children (list items under "0", "1", …), null becomes empty. */
    fun nodeFromJson(value: Any?, priority: Node): Node {
        // ".value" and ".priority" keys stay plain children here; the real client reads them as
        // value and priority.
        val entries = when (value) {
            null -> return EmptyNode.EMPTY
            is Map<*, *> -> value.entries.map { (key, child) -> key as String to child }
            is List<*> -> value.mapIndexed { index, child -> index.toString() to child }
            else -> return LeafNode(value, priority)
        }
        val children = TreeMap<String, Node>(KeyOrder)
        for ((key, child) in entries) {
            val node = nodeFromJson(child, EmptyNode.EMPTY)
            if (!node.isEmpty()) children[key] = node
        }
        return if (children.isEmpty()) EmptyNode.EMPTY else ChildrenNode(children, priority)
    }

}
