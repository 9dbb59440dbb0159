// Stand-in for the Firebase Realtime Database client (not served here): kind 1 sets the priority
// of a reference's location.
package database

import dbnode.Node

class ReferenceTask(
    val reference: DatabaseReference,
    val node: Node,
    val wrapped: Pair<Any?, DatabaseReference.CompletionListener>,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> reference.repo.write(reference.path.child(dbcore.Path.PRIORITY_KEY), { node }, wrapped.second)
        }
    }

}
