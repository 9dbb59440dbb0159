// Stand-in for the Firebase Realtime Database client (not served here): the immutable data tree.
// A node is empty, a leaf (a boolean, number or string) or a set of children sorted by key; leaves
// and children nodes may carry a priority, read and set at the key ".priority".
package dbnode

import dbcore.Path

import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap

abstract class Node : Comparable<Node> {

    abstract val priority: Node

    open val children: SortedMap<String, Node>
        get() = NO_CHILDREN

    abstract fun getValue(): Any?

    open fun isEmpty(): Boolean = false

    abstract fun updatePriority(priority: Node): Node

    fun getChild(path: Path): Node = path.keys.fold(this) { node, key ->
        if (key == Path.PRIORITY_KEY) node.priority else node.children[key] ?: EmptyNode.EMPTY
    }

    fun updateChild(path: Path, node: Node): Node {
        val front = path.front ?: return node
        if (front == Path.PRIORITY_KEY) {
            return updatePriority(node)
        }
        val child = getChild(Path(listOf(front))).updateChild(Path(path.keys.drop(1)), node)
        val updated = TreeMap(children)
        if (child.isEmpty()) updated.remove(front) else updated[front] = child
        return if (updated.isEmpty()) EmptyNode.EMPTY else ChildrenNode(updated, priority)
    }

    /** The value order: empty < false < true < numbers < strings < children. */
    override fun compareTo(other: Node): Int {
        val byRank = rank().compareTo(other.rank())
        if (byRank != 0) return byRank
        val a = getValue()
        val b = other.getValue()
        return when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is String && b is String -> a.compareTo(b)
            else -> 0
        }
    }

    private fun rank(): Int = when {
        isEmpty() -> 0
        this is ChildrenNode -> 5
        else -> when (getValue()) {
            false -> 1
            true -> 2
            is Number -> 3
            else -> 4
        }
    }

}

class EmptyNode private constructor() : Node() {

    override val priority: Node
        get() = this

    override fun getValue(): Any? = null

    override fun isEmpty(): Boolean = true

    override fun updatePriority(priority: Node): Node = this

    companion object {
        @JvmField val EMPTY = EmptyNode()
    }

}

class LeafNode(private val value: Any, override val priority: Node) : Node() {

    override fun getValue(): Any = value

    override fun updatePriority(priority: Node): Node = LeafNode(value, priority)

}

class ChildrenNode(override val children: SortedMap<String, Node>, override val priority: Node) : Node() {

    /**
     * Children always come back as a map here; the real client returns a list instead when every
     * key is an integer and the keys are dense enough.
     */
    override fun getValue(): Any = children.mapValues { it.value.getValue() }

    override fun updatePriority(priority: Node): Node = ChildrenNode(children, priority)

}

/** Shared by leaves and the empty node; copies of it keep the key order. */
private val NO_CHILDREN: SortedMap<String, Node> = Collections.unmodifiableSortedMap(TreeMap(KeyOrder))

/** A node with its children's keys in query order. */
class IndexedNode(val node: Node, val keys: List<String> = node.children.keys.toList())

/** Key order: "[MIN_NAME]" first, then integer keys by value, then other keys, then "[MAX_KEY]". */
object KeyOrder : Comparator<String> {

    const val MIN_NAME = "[MIN_NAME]"
    const val MAX_KEY = "[MAX_KEY]"

    override fun compare(a: String, b: String): Int {
        if (a == b) return 0
        if (a == MIN_NAME || b == MAX_KEY) return -1
        if (b == MIN_NAME || a == MAX_KEY) return 1
        val x = a.toIntOrNull()
        val y = b.toIntOrNull()
        return when {
            x != null && y != null -> if (x != y) x.compareTo(y) else a.compareTo(b)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }

}
