/*
 * Only the exception's message is kept. A null exception gives a null message, and details are
 * always null.
 */
package dberrors

import app.database.bridge.FlutterError

object TaskErrors {

    /** The error replied for a failed task. */
    fun fromTaskException(e: Exception?): FlutterError = FlutterError("firebase_database", e?.message, null)

}
