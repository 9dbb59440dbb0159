// Stand-in for the Firebase Realtime Database client (not served here): the work that the handlers
// queue on the repo's thread, each picking its job by kind.
package dbwrites

import com.google.android.gms.tasks.TaskCompletionSource

import database.DatabaseReference
import database.FirebaseDatabase
import database.OnDisconnect
import database.Query

import dbcore.CompoundWrite
import dbcore.Path
import dbcore.Repo

import dbnode.Node

/** 9: update children of a reference; 10: on-disconnect update; 11: a query's get. */
class RepoTask(val target: Any?, val data: Any?, val completion: Any?, val origin: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            9 -> {
                val reference = target as DatabaseReference
                reference.repo.write(reference.path, (data as CompoundWrite)::apply, listener(completion))
            }
            10 -> {
                val onDisconnect = target as OnDisconnect
                onDisconnect.repo.onDisconnectWrite(onDisconnect.path, data as Map<Path, Node>, listener(completion))
            }
            11 -> (target as Repo).get(data as Query, completion as TaskCompletionSource<Any?>)
        }
    }
}

/** The completion listener of a pair from Utilities.wrapOnComplete(). */
private fun listener(wrapped: Any?) = (wrapped as Pair<*, *>).second as DatabaseReference.CompletionListener

class KeepSyncedTask(val query: Query, val keepSynced: Boolean) : Runnable {

    override fun run() {
        if (keepSynced) query.repo.keptSynced.add(query.path) else query.repo.keptSynced.remove(query.path)
    }

}

/** 11: purge the writes queued while offline. */
class DatabaseTask(val database: FirebaseDatabase, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            11 -> database.repo!!.purgeOutstandingWrites()
        }
    }

}

/** 1: go online; 2: go offline. */
class ConnectionTask(val repo: Repo, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            1 -> repo.goOnline()
            2 -> repo.goOffline()
        }
    }

}

/** 19: cancel the on-disconnect writes at the path. */
class OnDisconnectTask(val kind: Int, val onDisconnect: OnDisconnect, val completion: Any?, val flag: Boolean) : Runnable {

    override fun run() {
        when (kind) {
            19 -> onDisconnect.repo.onDisconnectCancel(onDisconnect.path, listener(completion))
        }
    }

}
