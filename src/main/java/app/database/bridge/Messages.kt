/*
 * Plain values carried over the channels. As data classes, they get equality and hashing from
 * every constructor field. The plugin's database map and the tests' reply comparisons both depend
 * on this.
 */
package app.database.bridge

/** The values that the host sends to the plug-in and receives from it. */
data class DatabasePigeonFirebaseApp(val appName: String, val databaseURL: String)

data class DatabaseReferenceRequest(val path: String, val value: Any?, val priority: Any?)

data class UpdateRequest(val path: String, val value: Map<String, Any?>)

data class QueryRequest(val path: String, val modifiers: List<Map<String, Any?>>, val value: Boolean?)

/**
 * The same transactionKey links a runTransaction call to its later getTransactionResult.
 */
data class TransactionRequest(val path: String, val transactionKey: Long)

data class TransactionHandlerResult(val value: Any?, val aborted: Boolean, val failed: Boolean)

data class DatabaseReferencePlatform(val path: String)

/** An error replied to the host as [code, message, details]. */
class FlutterError(val code: String, override val message: String?, val details: Any?) : Throwable(message)
