/*
 * Turns a DatabaseError into a FlutterError whose details carry a short code and the original
 * message.
 */
package dberrors

import app.database.bridge.FlutterError

import database.DatabaseError

object ErrorConversions {

    fun fromDatabaseError(error: DatabaseError): FlutterError {
        // Only two codes get names; every other code becomes "unknown". TransactionsTest expects
        // "user-code-exception" for an invalid key.
        val code = when (error.code) {
            DatabaseError.WRITE_CANCELED -> "write-cancelled"
            DatabaseError.USER_CODE_EXCEPTION -> "user-code-exception"
            else -> "unknown"
        }
        return FlutterError("firebase_database", error.message, mapOf("code" to code, "message" to error.message))
    }

}
