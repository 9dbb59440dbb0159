// Stand-in for the Firebase Realtime Database client (not served here): priorities as nodes.
package dbpriority

import database.DatabaseException

import dbcore.Path

import dbnode.EmptyNode
import dbnode.LeafNode
import dbnode.Node

object PriorityUtilities {

    fun parsePriority(path: Path, value: Any?): Node = when (value) {
        null -> EmptyNode.EMPTY
        is String, is Number -> LeafNode(value, EmptyNode.EMPTY)
        else -> throw DatabaseException("Invalid priority at $path: must be a string, a number or null")
    }

}
