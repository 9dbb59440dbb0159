// Stand-in for the Firebase Realtime Database client (not served here; its server can't be had):
// the tree in memory, worked on by the repo's own single thread. Online, a write applies at once;
// offline, writes queue until the repo goes online again. On-disconnect writes are kept per path
// and applied when the repo goes offline. Completion listeners and a transaction's end run on the
// main looper.
package dbcore

import android.os.Handler
import android.os.Looper

import com.google.android.gms.tasks.TaskCompletionSource

import database.DataSnapshot
import database.DatabaseConfig
import database.DatabaseError
import database.DatabaseReference
import database.MutableData
import database.Query
import database.TransactionHandler

import dbnode.EmptyNode
import dbnode.IndexedNode
import dbnode.Node

import java.util.concurrent.Executors

class Repo(private val config: DatabaseConfig) {

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "repo").apply { isDaemon = true } }

    private val mainHandler = Handler(Looper.getMainLooper())

    private class Write(val path: Path, val change: (Node) -> Node, val listener: DatabaseReference.CompletionListener?)

    private var online = true

    private val outstandingWrites = ArrayList<Write>()

    private val onDisconnectWrites = LinkedHashMap<Path, Node>()

    /** The tree; read and written on the repo's thread only. */
    var root: Node = EmptyNode.EMPTY
        private set

    val keptSynced = mutableSetOf<Path>()

    fun scheduleNow(runnable: Runnable) {
        worker.execute(runnable)
    }

    /** Replaces the node at [path] by [change] of it. */
    fun write(path: Path, change: (Node) -> Node, listener: DatabaseReference.CompletionListener?) {
        val write = Write(path, change, listener)
        if (online) apply(write) else outstandingWrites.add(write)
    }

    private fun apply(write: Write) {
        config.debug("write ${write.path}")
        root = root.updateChild(write.path, write.change(root.getChild(write.path)))
        complete(write.listener, null)
    }

    fun goOnline() {
        online = true
        outstandingWrites.forEach(::apply)
        outstandingWrites.clear()
    }

    fun goOffline() {
        online = false
        onDisconnectWrites.forEach { (path, node) -> root = root.updateChild(path, node) }
        onDisconnectWrites.clear()
    }

    fun purgeOutstandingWrites() {
        val error = DatabaseError(DatabaseError.WRITE_CANCELED, "The write was canceled by the user.")
        outstandingWrites.forEach { complete(it.listener, error) }
        outstandingWrites.clear()
    }

    /** Keeps each write of [writes], relative to [path], replacing what was kept at or below it. */
    fun onDisconnectWrite(path: Path, writes: Map<Path, Node>, listener: DatabaseReference.CompletionListener?) {
        for ((relative, node) in writes) {
            val full = path.child(relative)
            onDisconnectWrites.keys.removeIf(full::contains)
            onDisconnectWrites[full] = node
        }
        complete(listener, null)
    }

    fun onDisconnectCancel(path: Path, listener: DatabaseReference.CompletionListener?) {
        onDisconnectWrites.keys.removeIf(path::contains)
        complete(listener, null)
    }

    fun get(query: Query, source: TaskCompletionSource<Any?>) {
        // Reads only the tree in memory; the real client asks the server first and falls back to
        // its cache when offline.
        source.setResult(DataSnapshot(DatabaseReference(this, query.path), query.select(root)))
    }

    fun runTransaction(reference: DatabaseReference, handler: TransactionHandler) {
        val path = reference.path
        var error: DatabaseError? = null
        val result = try {
            // The handler runs once; the real client reruns a transaction, up to 25 times, when
            // the server's data differs from what the handler saw.
            handler.awaitResult(MutableData(path, root))
        } catch (e: Exception) {
            error = DatabaseError(DatabaseError.USER_CODE_EXCEPTION, e.message ?: e.toString())
            null
        }
        val committed = result != null && result.success
        if (committed) {
            write(path, { result!!.node ?: EmptyNode.EMPTY }, null)
        }
        val snapshot = DataSnapshot(reference, IndexedNode(root.getChild(path)))
        mainHandler.post { handler.sendTransactionResult(error, committed, snapshot) }
    }

    private fun complete(listener: DatabaseReference.CompletionListener?, error: DatabaseError?) {
        if (listener != null) {
            mainHandler.post { listener.onComplete(error) }
        }
    }

}
