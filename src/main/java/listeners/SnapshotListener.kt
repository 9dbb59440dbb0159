/*
 * Completion listener for a query task. A failed task becomes a TaskErrors failure, and a
 * DataSnapshot becomes a nested map passed to the callback.
 */
package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import database.DataSnapshot

import dberrors.TaskErrors

/** Replies a query's snapshot as {"snapshot": {key, value, exists}}, children in query order. */
class SnapshotListener(val callback: (Result<Any?>) -> Unit, val kind: Int) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        if (!task.isSuccessful) {
            callback.invoke(Result.failure(TaskErrors.fromTaskException(task.exception)))
            return
        }
        val snapshot = task.result as DataSnapshot
        val node = snapshot.indexedNode.node
        // A node without children replies its own value. A node with children replies a map built
        // by associateWith, which keeps indexedNode.keys order; this is why QueriesTest can
        // compare key order. Every key must be present in children, because Map.getValue throws
        // NoSuchElementException for a missing key.
        val value = if (node.children.isEmpty()) {
            node.getValue()
        } else {
            snapshot.indexedNode.keys.associateWith { node.children.getValue(it).getValue() }
        }
        // exists is false only for an empty node. For example, an unwritten path "none" replies
        // key "none", value null and exists false.
        val snapshotMap = mapOf("key" to snapshot.reference.getKey(), "value" to value, "exists" to !node.isEmpty())
        callback.invoke(Result.success(mapOf("snapshot" to snapshotMap)))
    }

}
