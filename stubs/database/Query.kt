// Stand-in for the Firebase Realtime Database client (not served here): an immutable query on a
// location. Children are ordered by key, value, a child's value or priority (value order, ties by
// key), cut by start and end bounds of (value, key), then limited from the first or the last.
package database

import dbcore.Path
import dbcore.Repo

import dbnode.ChildrenNode
import dbnode.EmptyNode
import dbnode.IndexedNode
import dbnode.KeyOrder
import dbnode.LeafNode
import dbnode.Node

import java.util.TreeMap

open class Query(val repo: Repo, val path: Path, private val params: Params = Params()) {

    enum class Order { KEY, VALUE, PRIORITY, CHILD }

    class Bound(val value: Node, val key: String, val inclusive: Boolean)

    data class Params(
        val order: Order = Order.PRIORITY,
        val childPath: Path = Path.EMPTY,
        val start: Bound? = null,
        val end: Bound? = null,
        val limit: Int? = null,
        val fromStart: Boolean = true,
    )

    /**
     * A second orderBy, limit, start or end call simply replaces the earlier one here; the real
     * client throws on each such repeat and on a limit below 1.
     */
    private fun with(params: Params) = Query(repo, path, params)

    fun orderByKey(): Query = with(params.copy(order = Order.KEY))

    fun orderByValue(): Query = with(params.copy(order = Order.VALUE))

    fun orderByPriority(): Query = with(params.copy(order = Order.PRIORITY))

    fun orderByChild(childPath: String): Query = with(params.copy(order = Order.CHILD, childPath = Path(childPath)))

    fun limitToFirst(limit: Int): Query = with(params.copy(limit = limit, fromStart = true))

    fun limitToLast(limit: Int): Query = with(params.copy(limit = limit, fromStart = false))

    fun startAt(value: Node, key: String?): Query = start(value, key ?: KeyOrder.MIN_NAME, true)

    fun startAt(key: String?, value: Double): Query = startAt(LeafNode(value, EmptyNode.EMPTY), key)

    fun startAt(value: String, key: String?): Query = startAt(LeafNode(value, EmptyNode.EMPTY), key)

    fun startAfter(value: Node, key: String?): Query = start(value, key ?: KeyOrder.MAX_KEY, false)

    fun startAfter(value: String, key: String?): Query = startAfter(LeafNode(value, EmptyNode.EMPTY), key)

    fun startAfter(value: String): Query = startAfter(value, null)

    fun endAt(value: Node, key: String?): Query = end(value, key ?: KeyOrder.MAX_KEY, true)

    fun endAt(key: String?, value: Double): Query = endAt(LeafNode(value, EmptyNode.EMPTY), key)

    fun endAt(value: String, key: String?): Query = endAt(LeafNode(value, EmptyNode.EMPTY), key)

    fun endBefore(value: Node, key: String?): Query = end(value, key ?: KeyOrder.MIN_NAME, false)

    fun endBefore(value: String, key: String?): Query = endBefore(LeafNode(value, EmptyNode.EMPTY), key)

    fun endBefore(value: String): Query = endBefore(value, null)

    /**
     * When ordered by key, neither the value's type nor the key argument is checked here; the real
     * client throws for a non-string value or a given key.
     */
    private fun start(value: Node, key: String, inclusive: Boolean) = with(params.copy(start = Bound(value, key, inclusive)))

    private fun end(value: Node, key: String, inclusive: Boolean) = with(params.copy(end = Bound(value, key, inclusive)))

    /** The children of the location in [root] that the query selects, in query order. */
    fun select(root: Node): IndexedNode {
        val node = root.getChild(path)
        val children = node.children
        if (children.isEmpty()) {
            return IndexedNode(node)
        }
        val positions = children.mapValues { (key, child) -> position(key, child) }
        var keys = children.keys.sortedWith { a, b -> compare(positions.getValue(a), positions.getValue(b)) }
        params.start?.let { bound ->
            keys = keys.filter { compare(positions.getValue(it), position(bound)).let { c -> c > 0 || c == 0 && bound.inclusive } }
        }
        params.end?.let { bound ->
            keys = keys.filter { compare(positions.getValue(it), position(bound)).let { c -> c < 0 || c == 0 && bound.inclusive } }
        }
        params.limit?.let { limit ->
            keys = if (params.fromStart) keys.take(limit) else keys.takeLast(limit)
        }
        val selected = TreeMap<String, Node>(KeyOrder)
        keys.forEach { selected[it] = children.getValue(it) }
        return IndexedNode(if (selected.isEmpty()) EmptyNode.EMPTY else ChildrenNode(selected, node.priority), keys)
    }

    private fun position(key: String, node: Node): Pair<Node, String> = when (params.order) {
        Order.KEY -> Pair(EmptyNode.EMPTY, key)
        Order.VALUE -> Pair(node, key)
        Order.PRIORITY -> Pair(node.priority, key)
        Order.CHILD -> Pair(node.getChild(params.childPath), key)
    }

    /** Ordered by key, a bound's value is the key to compare with. */
    private fun position(bound: Bound): Pair<Node, String> =
        if (params.order == Order.KEY) Pair(EmptyNode.EMPTY, bound.value.getValue().toString()) else Pair(bound.value, bound.key)

    private fun compare(a: Pair<Node, String>, b: Pair<Node, String>): Int =
        a.first.compareTo(b.first).takeIf { it != 0 } ?: KeyOrder.compare(a.second, b.second)

}
