/*
 * Routes platform-channel messages and listener-set events by the kind value fixed at
 * construction, not by anything in the message. For messages, onMessage() reads args[0] as the app
 * and the later entries as request data. It then resolves the database for that app and runs one
 * operation: a query fetch, keep-synced registration, connection control, a persistence or logging
 * setting, the emulator address, a reference path lookup, or a write. Several operations only
 * queue work on the repo and reply before it runs, while fetchQuery and both write paths reply
 * from a Task listener. invoke() branches on kind in the same way, reading fields of the event
 * target and posting work to a handler.
 */
package firebase.database.handler

import androidx.media3.common.C
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util

import channels.MessageHandler

import database.DatabaseException
import database.DatabaseReference
import database.EmulatedServiceSettings
import database.OnDisconnect
import database.Query

import dbcore.Path

import dbnode.EmptyNode
import dbnode.LeafNode

import dbpriority.PriorityUtilities

import dbutil.Utilities

import dbwrites.ConnectionTask
import dbwrites.DatabaseTask
import dbwrites.KeepSyncedTask
import dbwrites.OnDisconnectTask
import dbwrites.RepoTask

import app.database.bridge.DatabasePigeonFirebaseApp
import app.database.bridge.DatabaseReferencePlatform
import app.database.bridge.DatabaseReferenceRequest
import app.database.bridge.FirebaseDatabasePlugin
import app.database.bridge.QueryRequest
import app.database.bridge.ResultReplier

import functions.Mapper

import H3.K_2

import K0.p_2

import N0.E_2

import android.os.Handler
import android.os.SystemClock

import com.google.android.gms.tasks.TaskCompletionSource

import lambdas.ReplyCallback

import listeners.SnapshotListener
import listeners.TaskListener

import replies.Reply

import kotlin.jvm.internal.Ref

import t0.D_2
import t0.G_2
import t0.H_2
import t0.I_2
import t0.m_2
import t0.y_2

/**
 * The kind value picks the branch taken in onMessage() and invoke(). Both secondary constructors ignore
 * their arguments; the (parent, format) one always yields kind 2.
 */
class DatabaseHandler(@JvmField val kind: Int) : ListenerSet.Event<Any?>, MessageHandler, g5.a_2, Mapper,
    l6.b_2 {

    /**
     * Both arguments are dropped, so kind 2 reaches invoke()'s first branch, which only casts the
     * target. In onMessage() kind 2 matches no numbered case, so it goes to the else branch and
     * runs the write-with-priority path.
     */
    constructor(parent: s0.a_2, format: K0.j) : this(2)

    /**
     * The plugin is not kept. Kinds 16 to 28 reach a named operation in onMessage(). Any other
     * kind, through this constructor or the primary one, reaches the setWithPriority branch.
     */
    constructor(plugin: FirebaseDatabasePlugin, kind: Int) : this(kind)

    /**
     * Reached from onMessage() for kind 19. It narrows the reference at request.path by each
     * modifier in list order, then asks the repo for a snapshot and replies when that task
     * completes. A start cursor placed before any orderBy ends the call with a success map holding
     * a null snapshot. Any exception raised while building or queueing the query becomes a failure
     * reply instead.
     */
    private fun fetchQuery(message: Any?, promise: Reply) {

        // These casts run before the try, so a message that is not a List, or whose entries have
        // other types, throws out of the method instead of being answered through callback.
        val args = message as List<Any?>
        // Set by any recognised orderBy modifier and never cleared. A start cursor seen while it
        // is false ends the call early, and an end cursor seen while it is false is skipped.
        var hasOrderBy = false
        val nativeApp = args[0] as DatabasePigeonFirebaseApp
        val request = args[1] as QueryRequest

        // Created before the try so that the catch and both early cursor returns can reply through
        // the same callback.
        val callback = ReplyCallback(promise, 25)

        // Any exception from here on, including a ClassCastException from a malformed filter map,
        // is reported through callback. The promise is therefore settled either way.
        try {
            // Starts as the plain reference. Each modifier replaces query with the narrowed Query
            // it returns, so later modifiers build on earlier ones; for example, orderByChild then
            // limitToFirst gives a limited, ordered query.
            var query: Query = FirebaseDatabasePlugin.databaseFor(nativeApp).getReference(request.path)

            // Apply filters in order
            for (filter in request.modifiers) {
                // A type or name with no matching branch falls through every when and is silently
                // ignored. A missing or non-String "type" or "name" fails the cast and ends in the
                // catch as a failure reply.
                when (filter["type"] as String) {
                    "orderBy" -> {
                        when (filter["name"] as String) {
                            "orderByKey" -> {
                                query = query.orderByKey()
                                hasOrderBy = true
                            }
                            "orderByValue" -> {
                                query = query.orderByValue()
                                hasOrderBy = true
                            }
                            "orderByChild" -> {
                                // A missing or non-String "path" entry fails this cast and is
                                // reported as a failure.
                                val childPath = filter["path"] as String
                                query = query.orderByChild(childPath)
                                hasOrderBy = true
                            }
                            "orderByPriority" -> {
                                query = query.orderByPriority()
                                hasOrderBy = true
                            }
                        }
                    }
                    "limit" -> {
                        val limitName = filter["name"] as String
                        // Any other limit name is ignored and the query is left unchanged.
                        if (limitName == "limitToFirst" || limitName == "limitToLast") {
                            val limitValue = filter["limit"]
                            // An Int is used as is. Other numbers are truncated by toInt(), so a
                            // Long 10 gives 10 and a Double 7.9 gives 7. A non-number, including a
                            // missing "limit", throws and becomes a failure reply.
                            val limitCount = when (limitValue) {
                                is Int -> limitValue
                                is Number -> limitValue.toInt()
                                else -> throw IllegalArgumentException("Invalid limit value: $limitValue")
                            }
                            query = if (limitName == "limitToFirst") query.limitToFirst(limitCount) else query.limitToLast(limitCount)
                        }
                    }
                    "cursor" -> {
                        when (filter["name"] as String) {
                            "startAt" -> {
                                // A start cursor without an ordering answers with an empty snapshot
                                if (!hasOrderBy) {
                                    callback.invoke(Result.success(mapOf(
                                        Pair("snapshot", null)
                                    )))
                                    // Returning here skips the remaining modifiers and the repo
                                    // work. The promise is still settled, with the null snapshot.
                                    return
                                }
                                // The value may be a Boolean, any Number, or anything else;
                                // anything else is passed as its toString() text. A missing value
                                // reaches the else branch and becomes the text "null".
                                val value = filter["value"]
                                // The key is optional. A missing key gives null and selects the
                                // key-less call below, while a non-String key fails the cast and
                                // is reported as a failure.
                                val key = filter["key"] as String?

                                query = when (value) {
                                    is Boolean -> {
                                        // Booleans go to the node-taking overload, so they are
                                        // wrapped in a LeafNode first. Numbers and text use
                                        // overloads that take the raw value.
                                        if (key != null) query.startAt(LeafNode(value, EmptyNode.EMPTY), key)
                                        else query.startAt(LeafNode(value, EmptyNode.EMPTY), null)
                                    }
                                    is Number -> {
                                        // For numbers the key comes first and the value, widened
                                        // to Double, second; an Int 3 becomes 3.0.
                                        if (key != null) query.startAt(key, value.toDouble())
                                        else query.startAt(null, value.toDouble())
                                    }
                                    else -> {
                                        // Text values pass the key second, the opposite argument
                                        // order from the Number branch.
                                        if (key != null) query.startAt(value.toString(), key)
                                        else query.startAt(value.toString(), null)
                                    }
                                }
                            }
                            "startAfter" -> {
                                // Gives the same early reply with a null snapshot as startAt when
                                // no ordering came before this cursor.
                                if (!hasOrderBy) {
                                    callback.invoke(Result.success(mapOf(
                                        Pair("snapshot", null)
                                    )))
                                    return
                                }
                                val value = filter["value"]
                                val key = filter["key"] as String?

                                query = when (value) {
                                    is Boolean -> {
                                        // With a key, Boolean and Number values are wrapped in a
                                        // LeafNode and passed to startAfter. Without a key, they
                                        // go to startAt with "[MAX_KEY]" in the key position
                                        // instead.
                                        if (key != null) query.startAfter(LeafNode(value, EmptyNode.EMPTY), key)
                                        else query.startAt(LeafNode(value, EmptyNode.EMPTY), "[MAX_KEY]")
                                    }
                                    is Number -> {
                                        if (key != null) query.startAfter(LeafNode(value.toDouble(), EmptyNode.EMPTY), key)
                                        else query.startAt("[MAX_KEY]", value.toDouble())
                                    }
                                    else -> {
                                        // Text values always use startAfter, with the key when it
                                        // is given and without it otherwise.
                                        if (key != null) query.startAfter(value.toString(), key)
                                        else query.startAfter(value.toString())
                                    }
                                }
                            }
                            "endAt" -> {
                                // Unlike the start cursors, an end cursor with no preceding
                                // orderBy does not stop the call. It is dropped, and the loop
                                // moves on to the next modifier.
                                if (hasOrderBy) {
                                    val value = filter["value"]
                                    val key = filter["key"] as String?

                                    query = when (value) {
                                        is Boolean -> {
                                            if (key != null) query.endAt(LeafNode(value, EmptyNode.EMPTY), key)
                                            else query.endAt(LeafNode(value, EmptyNode.EMPTY), null)
                                        }
                                        is Number -> {
                                            // Same argument order as the startAt Number branch:
                                            // the key, or null, first and the Double value second.
                                            if (key != null) query.endAt(key, value.toDouble())
                                            else query.endAt(null, value.toDouble())
                                        }
                                        else -> {
                                            if (key != null) query.endAt(value.toString(), key)
                                            else query.endAt(value.toString(), null)
                                        }
                                    }
                                }
                            }
                            "endBefore" -> {
                                // Mirrors startAfter. With a key, wrapped values go to endBefore.
                                // Without one, Boolean and Number values go to endAt with
                                // "[MIN_NAME]" as the key, and text goes to endBefore alone.
                                if (hasOrderBy) {
                                    val value = filter["value"]
                                    val key = filter["key"] as String?

                                    query = when (value) {
                                        is Boolean -> {
                                            if (key != null) query.endBefore(LeafNode(value, EmptyNode.EMPTY), key)
                                            else query.endAt(LeafNode(value, EmptyNode.EMPTY), "[MIN_NAME]")
                                        }
                                        is Number -> {
                                            if (key != null) query.endBefore(LeafNode(value.toDouble(), EmptyNode.EMPTY), key)
                                            else query.endAt("[MIN_NAME]", value.toDouble())
                                        }
                                        else -> {
                                            if (key != null) query.endBefore(value.toString(), key)
                                            else query.endBefore(value.toString())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Execute the query on the repo and reply once the snapshot arrives
            val repo = query.repo
            // Completed by the work queued on the repo. callback runs only when this task
            // completes, not on this thread.
            val source = TaskCompletionSource<Any?>()
            // scheduleNow queues the snapshot work on the repo, so fetchQuery returns before it
            // runs. The finished query and the completion source travel together in the RepoTask.
            repo.scheduleNow(RepoTask(repo, query, source, repo, 11))
            // A listener added to an already completed Task is still called, so the order relative
            // to scheduleNow does not lose the reply.
            source.task.addOnCompleteListener(SnapshotListener(callback, 29))

        } catch (e: Exception) {
            // Covers only exceptions raised on this thread while the modifiers are applied or the
            // work is queued. The snapshot result itself reaches callback through the listener
            // above.
            callback.invoke(Result.failure(e))
        }
    }

    /**
     * Returns the path of the reference for args[1]. A null path from pathText() is reported as "/".
     */
    private fun resolveReferencePath(message: Any?, promise: Reply) {

        // As in fetchQuery, these casts run before the try, so a malformed message throws out of
        // the method. Reached from onMessage() for kind 26.
        val args = message as List<Any?>
        val nativeApp = args[0] as DatabasePigeonFirebaseApp
        val url = args[1] as String

        val callback = ReplyCallback(promise, 29)

        try {
            // A URL that getReferenceFromUrl cannot turn into a reference throws, and the
            // exception is answered through the catch.
            val path = FirebaseDatabasePlugin.databaseFor(nativeApp).getReferenceFromUrl(url).pathText()
            val referencePath = path ?: "/"

            // Only the path text goes back to the caller, wrapped in DatabaseReferencePlatform;
            // the reference object itself is not returned.
            callback.invoke(Result.success(DatabaseReferencePlatform(referencePath)))

        } catch (e: Exception) {
            callback.invoke(Result.failure(e))
        }
    }

    /**
     * The promise is resolved as soon as the work is queued on database.repo, so callers do not wait
     * for it to run.
     */
    private fun purgeOutstandingWrites(message: Any?, promise: Reply) {

        // Only args[0] is read, and any further entries are ignored. Reached from onMessage() for
        // kind 27.
        val nativeApp = (message as List<Any?>)[0] as DatabasePigeonFirebaseApp

        val callback = ReplyCallback(promise, 23)

        try {
            val database = FirebaseDatabasePlugin.databaseFor(nativeApp)
            // ensureRepo() is called before database.repo is read, the same order cases 17, 24 and 25 use.
            database.ensureRepo()
            // The !! relies on ensureRepo() having created the repo on the line before. The queued
            // DatabaseTask holds the database, and its work runs after this method has already
            // replied.
            database.repo!!.scheduleNow(DatabaseTask(database, 11))

            // Resolve the promise
            callback.invoke(Result.success(Unit))

        } catch (e: Exception) {
            callback.invoke(Result.failure(e))
        }
    }

    /**
     * Reached for kind 28. Writes request.value at request.path with no priority and replies only
     * when the write Task completes. Failures raised while the reference is resolved or the write
     * starts are sent to callback at once.
     */
    private fun setValue(message: Any?, promise: Reply) {

        val args = message as List<Any?>
        val nativeApp = args[0] as DatabasePigeonFirebaseApp
        val request = args[1] as DatabaseReferenceRequest

        val callback = ReplyCallback(promise, 24)

        try {
            val databaseReference = FirebaseDatabasePlugin.databaseFor(nativeApp).getReference(request.path)

            // Written with a null priority. The else branch of onMessage() is the variant that passes one.
            val task = databaseReference.setWithPriority(request.value, PriorityUtilities.parsePriority(databaseReference.path, null))
            // A fresh BooleanRef is created for each write, so no flag is shared between calls.
            task.addOnCompleteListener(TaskListener(14, Ref.BooleanRef(), callback))

        } catch (e: Exception) {
            callback.invoke(Result.failure(e))
        }
    }

    /**
     * The input must be an I0.h_2; its field a is passed to K_2.G and the result returned. Any
     * other input type fails the cast.
     */
    override fun apply(input: Any?): Any? {
        return K_2.G((input as I0.h_2).a)
    }

    /**
     * Kinds 16 to 28 each select one operation. Every other kind, including 2 from the secondary
     * constructor, runs the write-with-priority branch. Each branch treats message as a List whose
     * first entry is the app, and does its casts before entering its try.
     */
    override fun onMessage(message: Any?, promise: Reply) {
        when (kind) {
            // Queues the operation built from the reference's OnDisconnect on that reference's
            // repo, then replies at once with Unit.
            16 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val path = args[1] as String

                val callback = ReplyCallback(promise, 21)

                try {
                    // The Task from completion is dropped. The promise resolves
                    // right after queueing, without waiting for it.
                    val onDisconnect: OnDisconnect = FirebaseDatabasePlugin.databaseFor(nativeApp).getReference(path).onDisconnect()
                    val completion = Utilities.wrapOnComplete()
                    val operation = OnDisconnectTask(19, onDisconnect, completion, false)
                    onDisconnect.repo.scheduleNow(operation)

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            // Ensures the repo exists, then queues a ConnectionTask with argument 1. Kind 25
            // queues the same task with 2, so the two branches differ only in that argument and in
            // the reply class.
            17 -> {
                val nativeApp = (message as List<Any?>)[0] as DatabasePigeonFirebaseApp

                // Kinds 17, 18 and 22 reply through ResultReplier; the other branches use
                // ReplyCallback.
                val callback = ResultReplier(promise, 5)

                try {
                    val database = FirebaseDatabasePlugin.databaseFor(nativeApp)
                    database.ensureRepo()
                    val repo = database.repo!!
                    repo.scheduleNow(ConnectionTask(repo, 1))

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            // Applies the same modifier list as fetchQuery and then queues a keep-synced
            // registration for the resulting query. Here a limit must be a Number: a non-number or
            // missing limit fails the cast and is reported as a failure. Unlike fetchQuery, an
            // unknown limit name is not checked for first; it simply matches neither branch.
            18 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as QueryRequest

                val callback = ResultReplier(promise, 2)

                try {
                    var query: Query = FirebaseDatabasePlugin.databaseFor(nativeApp).getReference(request.path)
                    var hasOrderBy = false

                    // The label lets a start cursor without an ordering stop the whole modifier
                    // loop, not just the inner when.
                    filters@ for (filter in request.modifiers) {
                        when (filter["type"] as String) {
                            "orderBy" -> {
                                when (filter["name"] as String) {
                                    "orderByPriority" -> {
                                        query = query.orderByPriority()
                                        hasOrderBy = true
                                    }
                                    "orderByKey" -> {
                                        query = query.orderByKey()
                                        hasOrderBy = true
                                    }
                                    "orderByChild" -> {
                                        query = query.orderByChild(filter["path"] as String)
                                        hasOrderBy = true
                                    }
                                    "orderByValue" -> {
                                        query = query.orderByValue()
                                        hasOrderBy = true
                                    }
                                }
                            }
                            "limit" -> {
                                when (filter["name"] as String) {
                                    "limitToFirst" -> query = query.limitToFirst((filter["limit"] as Number).toInt())
                                    "limitToLast" -> query = query.limitToLast((filter["limit"] as Number).toInt())
                                }
                            }
                            "cursor" -> {
                                when (filter["name"] as String) {
                                    "startAt" -> {
                                        // Without an ordering the query is limited to nothing and no further filters apply
                                        if (!hasOrderBy) {
                                            // Instead of replying early as fetchQuery does, the
                                            // branch keeps a query limited to zero children, and
                                            // the keep-synced registration below still runs for
                                            // it.
                                            query = query.limitToFirst(0)
                                            break@filters
                                        }
                                        val value = filter["value"]
                                        val key = filter["key"] as String?

                                        query = when (value) {
                                            is Boolean -> {
                                                if (key != null) query.startAt(LeafNode(value, EmptyNode.EMPTY), key)
                                                else query.startAt(LeafNode(value, EmptyNode.EMPTY), null)
                                            }
                                            is Number -> {
                                                if (key != null) query.startAt(key, value.toDouble())
                                                else query.startAt(null, value.toDouble())
                                            }
                                            else -> {
                                                if (key != null) query.startAt(value.toString(), key)
                                                else query.startAt(value.toString(), null)
                                            }
                                        }
                                    }
                                    "startAfter" -> {
                                        if (!hasOrderBy) {
                                            query = query.limitToFirst(0)
                                            break@filters
                                        }
                                        val value = filter["value"]
                                        val key = filter["key"] as String?

                                        query = when (value) {
                                            is Boolean -> {
                                                if (key != null) query.startAfter(LeafNode(value, EmptyNode.EMPTY), key)
                                                else query.startAt(LeafNode(value, EmptyNode.EMPTY), "[MAX_KEY]")
                                            }
                                            is Number -> {
                                                if (key != null) query.startAfter(LeafNode(value.toDouble(), EmptyNode.EMPTY), key)
                                                else query.startAt("[MAX_KEY]", value.toDouble())
                                            }
                                            else -> {
                                                if (key != null) query.startAfter(value.toString(), key)
                                                else query.startAfter(value.toString())
                                            }
                                        }
                                    }
                                    "endAt" -> {
                                        if (hasOrderBy) {
                                            val value = filter["value"]
                                            val key = filter["key"] as String?

                                            query = when (value) {
                                                is Boolean -> {
                                                    if (key != null) query.endAt(LeafNode(value, EmptyNode.EMPTY), key)
                                                    else query.endAt(LeafNode(value, EmptyNode.EMPTY), null)
                                                }
                                                is Number -> {
                                                    if (key != null) query.endAt(key, value.toDouble())
                                                    else query.endAt(null, value.toDouble())
                                                }
                                                else -> {
                                                    if (key != null) query.endAt(value.toString(), key)
                                                    else query.endAt(value.toString(), null)
                                                }
                                            }
                                        }
                                    }
                                    "endBefore" -> {
                                        if (hasOrderBy) {
                                            val value = filter["value"]
                                            val key = filter["key"] as String?

                                            query = when (value) {
                                                is Boolean -> {
                                                    if (key != null) query.endBefore(LeafNode(value, EmptyNode.EMPTY), key)
                                                    else query.endAt(LeafNode(value, EmptyNode.EMPTY), "[MIN_NAME]")
                                                }
                                                is Number -> {
                                                    if (key != null) query.endBefore(LeafNode(value.toDouble(), EmptyNode.EMPTY), key)
                                                    else query.endAt("[MIN_NAME]", value.toDouble())
                                                }
                                                else -> {
                                                    if (key != null) query.endBefore(value.toString(), key)
                                                    else query.endBefore(value.toString())
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A missing sync flag in request.value means false.
                    var keepSynced = false
                    // When present, the request value replaces the false default.
                    val syncValue = request.value
                    if (syncValue != null) {
                        keepSynced = syncValue
                    }

                    // query.path is the path the modifiers were applied to, so the .info check
                    // covers the reference from request.path.
                    val queryPath = query.path
                    // Rejects paths whose first segment equals Path.INFO_KEY. The root path is empty
                    // and skips the check, so front is only called on non-empty paths.
                    if (!queryPath.isEmpty() && queryPath.front.equals(Path.INFO_KEY)) {
                        throw DatabaseException("Can't call keepSynced() on .info paths.")
                    }

                    // The narrowed query, with its ordering, limits and cursors, is registered,
                    // not just the reference path.
                    val syncRegistration = KeepSyncedTask(query, keepSynced)
                    // Only queued; the promise resolves right after, without waiting for the
                    // registration to run.
                    query.repo.scheduleNow(syncRegistration)

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            19 -> fetchQuery(message, promise)
            // Forwards the persistence flag. An exception the database raises for the call comes
            // back as a failure reply.
            20 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val enabled = args[1] as Boolean

                val callback = ReplyCallback(promise, 26)

                try {
                    FirebaseDatabasePlugin.databaseFor(nativeApp).setPersistenceEnabled(enabled)

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            21 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                // The size must arrive as a Long. An Int fails this cast before the try and throws
                // out of onMessage() instead of being converted.
                val size = args[1] as Long

                val callback = ReplyCallback(promise, 15)

                try {
                    FirebaseDatabasePlugin.databaseFor(nativeApp).setPersistenceCacheSizeBytes(size)

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            // Maps the flag to a level, then sets it on database.config under the database lock.
            22 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val loggingEnabled = args[1] as Boolean

                val callback = ResultReplier(promise, 0)

                try {
                    val database = FirebaseDatabasePlugin.databaseFor(nativeApp)

                    // Level 1 when logging is enabled, 5 otherwise
                    var logLevel = 5
                    if (loggingEnabled) {
                        logLevel = 1
                    }

                    // Locks the database so the assertUnfrozen("setLogLevel") call and the level change run as
                    // one step against other code synchronized on the same instance.
                    synchronized(database) {
                        // If assertUnfrozen throws, the level is left as it was and the exception
                        // becomes a failure reply.
                        database.assertUnfrozen("setLogLevel")
                        database.config.setLogLevel(logLevel)
                    }

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            // Stores the emulator host and port for later use when the repo is created. Nothing
            // connects here.
            23 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val host = args[1] as String
                val port = args[2] as Long

                val callback = ReplyCallback(promise, 27)

                try {
                    val database = FirebaseDatabasePlugin.databaseFor(nativeApp)
                    // toInt() keeps the low 32 bits, so 9000 stays 9000, while a Long above
                    // Int.MAX_VALUE would wrap to a different number.
                    val portNumber = port.toInt()
                    // The emulator address can only be set before database.repo exists. After that,
                    // the call is reported as an error and emulatorSettings is left unchanged.
                    if (database.repo != null) {
                        throw IllegalStateException("Cannot call useEmulator() after instance has already been initialized.")
                    }
                    // The host is stored as given, without any check in this branch.
                    database.emulatorSettings = EmulatedServiceSettings(host, portNumber)

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            // Gives the path text of a reference chosen by path. Kind 26 does the same starting
            // from a URL.
            24 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                // A null second entry is allowed here and selects the root reference below; a
                // missing second entry still throws on the list access before the try.
                val path = args[1] as String?

                val callback = ReplyCallback(promise, 19)

                try {
                    val database = FirebaseDatabasePlugin.databaseFor(nativeApp)
                    // A null or empty path selects the root reference, built from database.repo after
                    // ensureRepo().
                    val databaseRef = if (path != null && path.length != 0) {
                        database.getReference(path)
                    } else {
                        database.ensureRepo()
                        // The root reference is built directly from the repo and Path.EMPTY; the
                        // !! relies on ensureRepo() on the line before.
                        DatabaseReference(database.repo!!, Path.EMPTY)
                    }

                    // A null path from pathText() is reported as "/".
                    val referencePath = databaseRef.pathText() ?: "/"

                    callback.invoke(Result.success(DatabaseReferencePlatform(referencePath)))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            25 -> {
                val nativeApp = (message as List<Any?>)[0] as DatabasePigeonFirebaseApp

                val callback = ReplyCallback(promise, 20)

                try {
                    val database = FirebaseDatabasePlugin.databaseFor(nativeApp)
                    database.ensureRepo()
                    val repo = database.repo!!
                    repo.scheduleNow(ConnectionTask(repo, 2))

                    // Resolve the promise
                    callback.invoke(Result.success(Unit))

                } catch (e: Exception) {
                    callback.invoke(Result.failure(e))
                }
            }
            26 -> resolveReferencePath(message, promise)
            27 -> purgeOutstandingWrites(message, promise)
            28 -> setValue(message, promise)
            else -> {
                // Writes request.value with the priority in request.priority.
                val args = message as List<Any?>
                val nativeApp = args[0] as DatabasePigeonFirebaseApp
                val request = args[1] as DatabaseReferenceRequest

                val callback = ReplyCallback(promise, 14)
                // Read before the try, so a request without a priority reaches the conversion
                // below as null.
                val priorityValue = request.priority

                try {
                    val databaseReference = FirebaseDatabasePlugin.databaseFor(nativeApp).getReference(request.path)

                    // Strings and numbers are used as they are; other types fall back to their text
                    val priority: Any? = when (priorityValue) {
                        is String -> priorityValue
                        is Number -> priorityValue
                        // A null priority makes parsePriority receive null, the same call setValue
                        // makes.
                        null -> null
                        else -> {
                            println("Warning: Unexpected priority type: ${priorityValue::class.java.simpleName}, value: $priorityValue")
                            // For example, a Boolean true is logged and becomes the text "true"
                            // before parsePriority sees it.
                            priorityValue.toString()
                        }
                    }

                    val task = databaseReference.setWithPriority(request.value, PriorityUtilities.parsePriority(databaseReference.path, priority))
                    // As in setValue, the reply waits for the write Task, and a new BooleanRef is
                    // passed with each call.
                    task.addOnCompleteListener(TaskListener(12, Ref.BooleanRef(), callback))

                } catch (e: Exception) {
                    // Errors are printed to stdout and also returned through callback.
                    println("Firebase Database setWithPriority error: ${e.message}")
                    // Together with the println above, this writes to standard output; the failure
                    // is still passed to callback.
                    e.printStackTrace()

                    callback.invoke(Result.failure(e))
                }
            }
        }
    }

    /**
     * The provider's value is fetched and must be non-null, or the !! throws. Either way, the
     * method ends by throwing ClassCastException, so every call ends in an exception.
     */
    override fun g(provider: g5.b_2) {
        provider.get()!!
        throw ClassCastException()
    }

    /**
     * Sets k2.d_2.f to the given flag unless E2.a_2.b returns true for k2.d_2. Any Throwable from
     * the set is handed to E2.a_2.a with the class and does not propagate. Both branches read
     * k2.d_2.a first and differ only in the value written.
     */
    override fun i(enabled: Boolean) {
        if (enabled) {
            k2.d_2.a
            if (!E2.a_2.b(k2.d_2::class.java)) {
                try {
                    k2.d_2.f.set(true)
                } catch (e: Throwable) {
                    E2.a_2.a(e, k2.d_2::class.java)
                }
            }
        } else {
            k2.d_2.a
            if (!E2.a_2.b(k2.d_2::class.java)) {
                try {
                    k2.d_2.f.set(false)
                } catch (e: Throwable) {
                    E2.a_2.a(e, k2.d_2::class.java)
                }
            }
        }
    }

    /**
     * Kinds 0 to 6 only check the target's type, and kinds 8 to 11 expect a D_2. Kind 7 and every
     * kind above 11 fall to the last branch, which expects a t0.C_2. A target of the wrong type
     * fails its cast.
     */
    override fun invoke(target: Any) {
        when (kind) {
            0, 1, 2, 3, 4, 5, 6 -> {
                target as s0.i_2
            }
            8 -> {
                val entry = target as D_2
                val sink: G_2 = entry.b
                // Acts only when the entry is the one currently held in sink.j_2 and a listener is
                // set; events for any other entry are ignored.
                if (entry == sink.j_2 && sink.n != null) {
                    val config: io.flutter.plugin.platform.c_2 = sink.p
                    val frameSize = config.b
                    val durationUs: Long
                    // With an unset frame size, no frame count is derived. Otherwise the count is
                    // config.e.f divided by the frame size; for example, 19200 with frameSize 4
                    // gives 4800, which is turned into a duration at the track's sample rate.
                    if (frameSize != C.LENGTH_UNSET) {
                        // This is integer division, so any remainder is dropped; for example,
                        // 19202 with frameSize 4 still gives 4800 frames.
                        val frames = ((config.e as m_2).f / frameSize).toLong()
                        val track: y_2 = sink.t
                        durationUs = Util.sampleCountToDurationUs(frames, track.a.sampleRate)
                    } else {
                        // Util.usToMs keeps TIME_UNSET as it is, so the posted duration stays
                        // unset instead of being divided.
                        durationUs = C.TIME_UNSET
                    }
                    // The milliseconds that have passed since the time stored in sink.W, read from
                    // the elapsedRealtime clock.
                    val elapsedMs = SystemClock.elapsedRealtime() - sink.W
                    val listener = sink.n
                    val bufferSize = (sink.p.e as m_2).f
                    val durationMs = Util.usToMs(durationUs)
                    val dispatcher: E_2 = (listener.a as I_2).Y0
                    // Nothing is posted when the dispatcher has no handler. When there is one, the
                    // work runs later on the handler's thread, not inside invoke().
                    val handler: Handler? = dispatcher.a
                    if (handler != null) {
                        handler.post(t0.n_2(dispatcher, bufferSize, durationMs, elapsedMs))
                    }
                }
            }
            9 -> {
                val entry = target as D_2
                // The counter is decremented before the listener check, so it drops even when no
                // listener is set.
                G_2.c0.getAndDecrement()
                val listener = entry.b.n
                if (listener != null) {
                    entry.a.a
                    // A new H_2 is posted together with the dispatcher and 0, but only when the
                    // dispatcher has a handler.
                    val error = H_2()
                    val dispatcher: E_2 = (listener.a as I_2).Y0
                    val handler: Handler? = dispatcher.a
                    if (handler != null) {
                        handler.post(t0.n_2(dispatcher, error, 0))
                    }
                }
            }
            10 -> {
                val entry = target as D_2
                val sink = entry.b
                // As in kind 8, only the entry held in sink.j_2 is acted on. The wakeup call also
                // needs sink.O to be true and a non-null Y on the listener.
                if (entry == sink.j_2) {
                    val listener = sink.n
                    if (listener != null && sink.O) {
                        val wakeup: r0.E_2? = (listener.a as I_2).Y
                        if (wakeup != null) {
                            wakeup.a()
                        }
                    }
                }
            }
            11 -> {
                val entry = target as D_2
                val sink = entry.b
                if (entry == sink.j_2) {
                    // Only sets the flag; unlike kinds 8 and 9, nothing is posted.
                    sink.N = true
                }
            }
            else -> {
                val listener = (target as t0.C_2).a.n
                if (listener != null) {
                    val renderer: r0.b_2 = listener.a as I_2
                    // renderer.H is read while holding renderer.a, and the lock is released before
                    // pending is used.
                    val pending: p_2? = synchronized(renderer.a) {
                        renderer.H
                    }
                    if (pending != null) {
                        val lock = pending.c
                        // Holding pending.c, the !! throws a NullPointerException inside the lock
                        // if pending.f is null.
                        synchronized(lock) {
                            pending.f!!
                        }
                    }
                }
            }
        }
    }

}
