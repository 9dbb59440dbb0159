/*
 * Error half of the reply list that ResultReplier sends.
 */
package replyerrors

import app.database.bridge.FlutterError

object ErrorReplies {

    /** A FlutterError as [code, message, details]; any other error as [class name, text, null]. */
    fun wrapError(error: Throwable): List<Any?> =
        if (error is FlutterError) {
            listOf(error.code, error.message, error.details)
        } else {
            // simpleName has no package, for example "DatabaseException". Throwable.toString()
            // prefixes the full class name, as in QueriesTest's "database.DatabaseException: ...".
            listOf(error.javaClass.simpleName, error.toString(), null)
        }

}
