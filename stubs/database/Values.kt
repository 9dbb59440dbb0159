// Stand-in for the Firebase Realtime Database client (not served here): snapshots, transaction
// data and errors.
package database

import dbcore.Path

import dbnode.IndexedNode
import dbnode.Node

class DataSnapshot(val reference: DatabaseReference, val indexedNode: IndexedNode)

/** The data a transaction sees: the whole tree, and the path the transaction runs on. */
class MutableData(val prefixPath: Path, root: Node) {

    class Holder(var rootNode: Node)

    val holder = Holder(root)

    val value: Any?
        get() = holder.rootNode.getChild(prefixPath).getValue()

}

class TransactionResult(val success: Boolean, val node: Node?)

/** Runs a transaction: awaitResult on the repo's thread, sendTransactionResult on the main thread. */
interface TransactionHandler {

    fun awaitResult(mutableData: MutableData): TransactionResult

    fun sendTransactionResult(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?)

}

class DatabaseError(val code: Int, val message: String) {

    fun toException(): DatabaseException = DatabaseException("Firebase Database error: $message")

    companion object {
        const val USER_CODE_EXCEPTION = -11
        const val WRITE_CANCELED = -25
    }

}

class DatabaseException(message: String) : RuntimeException(message)
