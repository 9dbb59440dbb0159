// Stand-in for the Firebase Realtime Database client (not served here): a reference to a location.
package database

import com.google.android.gms.tasks.Task

import dbcore.Path
import dbcore.Repo

import dbnode.Node

import dbutil.Utilities
import dbutil.Validation

class DatabaseReference(repo: Repo, path: Path) : Query(repo, path) {

    fun interface CompletionListener {

        fun onComplete(error: DatabaseError?)

    }

    fun getKey(): String? = path.keys.lastOrNull()

    /** The path as text, null at the root. */
    fun pathText(): String? = if (path.isEmpty()) null else path.toString()

    fun onDisconnect(): OnDisconnect = OnDisconnect(repo, path)

    fun setWithPriority(value: Any?, priority: Node): Task<Any?> {
        val node = Validation.parseAndValidateWrite(path, value, priority)
        val wrapped = Utilities.wrapOnComplete()
        repo.scheduleNow { repo.write(path, { node }, wrapped.second) }
        return wrapped.first
    }

    fun runTransaction(handler: TransactionHandler) {
        repo.scheduleNow { repo.runTransaction(this, handler) }
    }

}
