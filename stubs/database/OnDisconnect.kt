// Stand-in for the Firebase Realtime Database client (not served here): writes kept until the
// client goes offline.
package database

import dbcore.Path
import dbcore.Repo

import dbnode.Node

import dbutil.Validation

class OnDisconnect(val repo: Repo, val path: Path) {

    fun setWithPriority(value: Any?, priority: Node) {
        val node = Validation.parseAndValidateWrite(path, value, priority)
        repo.scheduleNow { repo.onDisconnectWrite(path, mapOf(Path.EMPTY to node), null) }
    }

}
