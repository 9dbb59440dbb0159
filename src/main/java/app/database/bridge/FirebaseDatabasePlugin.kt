/*
 * Connects the host's named channels to database work. Construction registers every handler on the
 * messenger, so the plugin must exist before the host sends anything. Most channels go to a
 * PigeonChannelHandler or DatabaseHandler that is built with this plugin and an int.
 * runTransaction and getTransactionResult are handled here. Database instances sit in a
 * process-wide map keyed by app, so every plugin and handler that asks for the same app shares one
 * instance. After runTransaction, the host reads a transaction's outcome with
 * getTransactionResult, using the request's transactionKey.
 */
package app.database.bridge

import channels.MessageHandler
import channels.Messenger

import database.FirebaseDatabase

import firebase.database.handler.DatabaseHandler

import lambdas.ReplyCallback

import replies.Reply

/** The start: registers a handler on the host's messenger for every job of the plug-in. */
class FirebaseDatabasePlugin(val messenger: Messenger) {

    /**
     * Outcomes by transaction key, as getTransactionResult reads them. A key with no entry replies
     * [null].
     */
    val transactionResults: MutableMap<Long, Map<String, Any?>> = mutableMapOf()

    init {
        // The int passed with each handler, together with the handler class, picks the job.
        // Changing a number changes what that channel does. Keys must stay distinct, because in
        // mapOf a repeated key keeps only its last handler.
        val handlers = mapOf<String, MessageHandler>(
            "update" to PigeonChannelHandler(this, 0),
            "setPriority" to PigeonChannelHandler(this, 1),
            "onDisconnectSet" to PigeonChannelHandler(this, 2),
            "onDisconnectSetWithPriority" to PigeonChannelHandler(this, 3),
            "onDisconnectUpdate" to PigeonChannelHandler(this, 4),
            "onDisconnectCancel" to DatabaseHandler(this, 16),
            "goOnline" to DatabaseHandler(this, 17),
            "queryKeepSynced" to DatabaseHandler(this, 18),
            "queryGet" to DatabaseHandler(this, 19),
            "setPersistenceEnabled" to DatabaseHandler(this, 20),
            "setPersistenceCacheSizeBytes" to DatabaseHandler(this, 21),
            "setLoggingEnabled" to DatabaseHandler(this, 22),
            "useDatabaseEmulator" to DatabaseHandler(this, 23),
            "ref" to DatabaseHandler(this, 24),
            "goOffline" to DatabaseHandler(this, 25),
            "refFromURL" to DatabaseHandler(this, 26),
            "purgeOutstandingWrites" to DatabaseHandler(this, 27),
            "set" to DatabaseHandler(this, 28),
            "setWithPriority" to DatabaseHandler(this, 15),
            "runTransaction" to MessageHandler { message, reply -> runTransaction(message as List<Any?>, reply) },
            "getTransactionResult" to MessageHandler { message, reply ->
                val args = message as List<Any?>
                // args[1] must be a Long. Any other type throws ClassCastException before a reply
                // is sent.
                ReplyCallback(reply, 0).invoke(Result.success(transactionResults[args[1] as Long]))
            },
        )
        for ((channel, handler) in handlers) {
            messenger.setMessageHandler(channel, handler)
        }
    }

    /**
     * args[0] is the app and args[1] is the TransactionRequest. All three handler fields are set
     * before the handler is passed to runTransaction, so they are in place whenever the database
     * calls it.
     */
    private fun runTransaction(args: List<Any?>, reply: Reply) {
        val request = args[1] as TransactionRequest
        val handler = TsSampleProducer()
        handler.plugin = this
        handler.request = request
        handler.callback = ReplyCallback(reply, 0)
        databaseFor(args[0] as DatabasePigeonFirebaseApp).getReference(request.path).runTransaction(handler)
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every plugin in the process. Entries are
         * keyed by data-class equality of appName and databaseURL. Access always goes through
         * synchronized(databases).
         */
        private val databases = mutableMapOf<DatabasePigeonFirebaseApp, FirebaseDatabase>()

        /** One database per app name and URL. */
        fun databaseFor(app: DatabasePigeonFirebaseApp): FirebaseDatabase = synchronized(databases) {
            // getOrPut builds an instance only on the first request for a key. For example, "app0"
            // and "app1" with the same URL get two separate databases, which PluginTestBase relies
            // on to isolate tests.
            databases.getOrPut(app) { FirebaseDatabase(app.databaseURL) }
        }
    }

}
