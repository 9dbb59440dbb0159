package firebase.database.handler

import C3.I0_2
import C3.X0_2
import C3.Y0_2
import C3.f0_2
import C3.l0_2

import F6.z_2

import H3.K_2

import I6.n_2

import J6.t_2

import K0.p_2

import N0.E_2

import android.os.Handler
import android.os.SystemClock

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import f7.r_2

import kotlin.jvm.internal.q_2

import n0.C_2

import t0.D_2
import t0.G_2
import t0.H_2
import t0.I_2
import t0.m_2
import t0.y_2

import z4.u0_2

/**
 * The kind value picks the branch taken in e() and invoke(). Both secondary constructors ignore
 * their arguments; the (parent, format) one always yields kind 2.
 */
class DatabaseHandler(@JvmField val kind: Int) : n0.i_2, z2.o_2, g5.a_2, G3.e_2,
    l6.b_2 {

    constructor(parent: s0.a_2, format: K0.j) : this(2)

    constructor(plugin: v6.o_2, kind: Int) : this(kind)

    /**
     * Answers the query request in args[1] with a snapshot. Filters are applied in list order, so
     * an orderBy must come before the cursors that depend on it.
     */
    private fun fetchQuery(message: Any?, promise: r_2) {

        // These casts run outside the try, so a malformed message throws to the caller instead of
        // reaching the callback.
        val args = message as List<Any?>
        // Set by any orderBy filter. Only filters earlier in the list count, so a cursor listed
        // before its orderBy is treated as having no ordering.
        var hasOrderBy = false
        val nativeApp = args[0] as v6.b_2
        val request = args[1] as v6.r_2

        // Create a callBack instance
        val callBack1 = z_2(promise, 25)

        // Any exception from here on, including a ClassCastException from a malformed filter map,
        // is reported through callBack1. The promise is therefore settled either way.
        try {
            var query: l0_2 = v6.o_2.b(nativeApp).d(request.a)

            // Apply filters in order
            for (filter in request.b) {
                // Unknown type or name values match no branch and are skipped without error.
                when (filter["type"] as String) {
                    "orderBy" -> {
                        when (filter["name"] as String) {
                            "orderByKey" -> {
                                query = query.m()
                                hasOrderBy = true
                            }
                            "orderByValue" -> {
                                query = query.o()
                                hasOrderBy = true
                            }
                            "orderByChild" -> {
                                val childPath = filter["path"] as String
                                query = query.l(childPath)
                                hasOrderBy = true
                            }
                            "orderByPriority" -> {
                                query = query.n()
                                hasOrderBy = true
                            }
                        }
                    }
                    "limit" -> {
                        val limitName = filter["name"] as String
                        // Other limit names are ignored. Any Number is accepted and truncated by
                        // toInt(), so 10.7 becomes 10. A non-number throws and is reported as an
                        // error.
                        if (limitName == "limitToFirst" || limitName == "limitToLast") {
                            val limitValue = filter["limit"]
                            val limitCount = when (limitValue) {
                                is Int -> limitValue
                                is Number -> limitValue.toInt()
                                else -> throw IllegalArgumentException("Invalid limit value: $limitValue")
                            }
                            query = if (limitName == "limitToFirst") query.j(limitCount) else query.k(limitCount)
                        }
                    }
                    "cursor" -> {
                        when (filter["name"] as String) {
                            "startAt" -> {
                                // A start cursor without an ordering answers with an empty snapshot
                                if (!hasOrderBy) {
                                    // The query is never executed and the remaining filters are
                                    // not read.
                                    callBack1.invoke(I6.i_2(t_2.H(
                                        I6.g_2("snapshot", null)
                                    )))
                                    return
                                }
                                val value = filter["value"]
                                val key = filter["key"] as String?

                                query = when (value) {
                                    is Boolean -> {
                                        if (key != null) query.x(T4.a_2(value, T4.k_2.e), key)
                                        else query.x(T4.a_2(value, T4.k_2.e), null)
                                    }
                                    is Number -> {
                                        if (key != null) query.y(key, value.toDouble())
                                        else query.y(null, value.toDouble())
                                    }
                                    else -> {
                                        if (key != null) query.z(value.toString(), key)
                                        else query.z(value.toString(), null)
                                    }
                                }
                            }
                            "startAfter" -> {
                                // Same early empty-snapshot reply as startAt.
                                if (!hasOrderBy) {
                                    callBack1.invoke(I6.i_2(t_2.H(
                                        I6.g_2("snapshot", null)
                                    )))
                                    return
                                }
                                val value = filter["value"]
                                val key = filter["key"] as String?

                                query = when (value) {
                                    is Boolean -> {
                                        if (key != null) query.t(T4.a_2(value, T4.k_2.e), key)
                                        else query.x(T4.a_2(value, T4.k_2.e), "[MAX_KEY]")
                                    }
                                    is Number -> {
                                        if (key != null) query.t(T4.j(value.toDouble(), T4.k_2.e), key)
                                        else query.y("[MAX_KEY]", value.toDouble())
                                    }
                                    else -> {
                                        if (key != null) query.w(value.toString(), key)
                                        else query.v(value.toString())
                                    }
                                }
                            }
                            "endAt" -> {
                                // Without an earlier orderBy, endAt is skipped silently. Unlike
                                // startAt, it does not end the request.
                                if (hasOrderBy) {
                                    val value = filter["value"]
                                    val key = filter["key"] as String?

                                    query = when (value) {
                                        is Boolean -> {
                                            if (key != null) query.b(T4.a_2(value, T4.k_2.e), key)
                                            else query.b(T4.a_2(value, T4.k_2.e), null)
                                        }
                                        is Number -> {
                                            if (key != null) query.c(key, value.toDouble())
                                            else query.c(null, value.toDouble())
                                        }
                                        else -> {
                                            if (key != null) query.d(value.toString(), key)
                                            else query.d(value.toString(), null)
                                        }
                                    }
                                }
                            }
                            "endBefore" -> {
                                // Same as endAt: ignored without an earlier orderBy.
                                if (hasOrderBy) {
                                    val value = filter["value"]
                                    val key = filter["key"] as String?

                                    query = when (value) {
                                        is Boolean -> {
                                            if (key != null) query.e(T4.a_2(value, T4.k_2.e), key)
                                            else query.b(T4.a_2(value, T4.k_2.e), "[MIN_NAME]")
                                        }
                                        is Number -> {
                                            if (key != null) query.e(T4.j(value.toDouble(), T4.k_2.e), key)
                                            else query.c("[MIN_NAME]", value.toDouble())
                                        }
                                        else -> {
                                            if (key != null) query.g(value.toString(), key)
                                            else query.f(value.toString())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Execute the query on the repo and reply once the snapshot arrives
            val repo = query.b as L4.o_2
            // Completed by the work queued on the repo. callBack1 runs only when this task
            // completes, not on this thread.
            val source = TaskCompletionSource<Any?>()
            repo.q(I0_2(repo, query, source, repo, 11))
            source.task.addOnCompleteListener(s6.b_2(callBack1, 29))

        } catch (e: Exception) {
            val error = u0_2.h(e)
            callBack1.invoke(I6.i_2(error))
        }
    }

    /**
     * Returns the path of the reference for args[1]. A null path from F() is reported as "/".
     */
    private fun resolveReferencePath(message: Any?, promise: r_2) {

        val args = message as List<Any?>
        val nativeApp = args[0] as v6.b_2
        val url = args[1] as String

        val callBack1 = z_2(promise, 29)

        try {
            val path = v6.o_2.b(nativeApp).e(url).F()
            val referencePath = path ?: "/"

            callBack1.invoke(I6.i_2(v6.d_2(referencePath)))

        } catch (e: Exception) {
            val error = u0_2.h(e)
            callBack1.invoke(I6.i_2(error))
        }
    }

    /**
     * The promise is resolved as soon as the work is queued on database.d, so callers do not wait
     * for it to run.
     */
    private fun runOnRepo(message: Any?, promise: r_2) {

        val nativeApp = (message as List<Any?>)[0] as v6.b_2

        val callBack1 = z_2(promise, 23)

        try {
            val database = v6.o_2.b(nativeApp)
            // b() is called before database.d is read, the same order cases 17, 24 and 25 use.
            database.b()
            database.d.q(f0_2(database, 11))

            // Resolve the promise
            callBack1.invoke(I6.i_2(n_2.a))

        } catch (e: Exception) {
            val error = u0_2.h(e)
            callBack1.invoke(I6.i_2(error))
        }
    }

    private fun setValue(message: Any?, promise: r_2) {

        val args = message as List<Any?>
        val nativeApp = args[0] as v6.b_2
        val request = args[1] as v6.e_2

        val callBack1 = z_2(promise, 24)

        try {
            val databaseReference = v6.o_2.b(nativeApp).d(request.a)

            // Written with a null priority. The else branch of e() is the variant that passes one.
            val task = databaseReference.H(request.b, G2.a_2.v(databaseReference.c as L4.g_2, null))
            task.addOnCompleteListener(q6.g_2(14, q_2(), callBack1))

        } catch (e: Exception) {
            val error = u0_2.h(e)
            callBack1.invoke(I6.i_2(error))
        }
    }

    override fun apply(input: Any?): Any? {
        return K_2.G((input as I0.h_2).a)
    }

    /**
     * Dispatches on kind: 16 to 28 each have their own branch. Every other kind, including 0 to
     * 15, falls to the final priority write.
     */
    override fun e(message: Any?, promise: r_2) {
        when (kind) {
            16 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val path = args[1] as String

                val callBack1 = z_2(promise, 21)

                try {
                    // The Task from completion is only cast and then dropped. The promise resolves
                    // right after queueing, without waiting for it.
                    val onDisconnect: X0_2 = v6.o_2.b(nativeApp).d(path).G()
                    val completion = O4.o_2.h()
                    val operation = L3.b_2(19, onDisconnect, completion, false)
                    (onDisconnect.b as L4.o_2).q(operation)
                    completion.a as Task<*>

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            17 -> {
                val nativeApp = (message as List<Any?>)[0] as v6.b_2

                val callBack1 = v6.i_2(promise, 5)

                try {
                    val database = v6.o_2.b(nativeApp)
                    database.b()
                    val repo = database.d
                    L4.q_2.b
                    repo.q(L4.j(repo, 1))

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            18 -> {
                // Applies the same filters as fetchQuery, then queues the keepSynced setting for
                // the resulting query.
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val request = args[1] as v6.r_2

                val callBack1 = v6.i_2(promise, 2)

                try {
                    var query: l0_2 = v6.o_2.b(nativeApp).d(request.a)
                    var hasOrderBy = false

                    filters@ for (filter in request.b) {
                        when (filter["type"] as String) {
                            "orderBy" -> {
                                when (filter["name"] as String) {
                                    "orderByPriority" -> {
                                        query = query.n()
                                        hasOrderBy = true
                                    }
                                    "orderByKey" -> {
                                        query = query.m()
                                        hasOrderBy = true
                                    }
                                    "orderByChild" -> {
                                        query = query.l(filter["path"] as String)
                                        hasOrderBy = true
                                    }
                                    "orderByValue" -> {
                                        query = query.o()
                                        hasOrderBy = true
                                    }
                                }
                            }
                            "limit" -> {
                                // Unlike fetchQuery, the limit must already be a Number. A missing
                                // or non-numeric limit throws ClassCastException and is reported
                                // as an error.
                                when (filter["name"] as String) {
                                    "limitToFirst" -> query = query.j((filter["limit"] as Number).toInt())
                                    "limitToLast" -> query = query.k((filter["limit"] as Number).toInt())
                                }
                            }
                            "cursor" -> {
                                when (filter["name"] as String) {
                                    "startAt" -> {
                                        // Without an ordering the query is limited to nothing and no further filters apply
                                        if (!hasOrderBy) {
                                            // Without an earlier orderBy, the query is given a
                                            // limit of 0 and the rest of the filters are skipped.
                                            // keepSynced below is still applied to this query.
                                            query = query.j(0)
                                            break@filters
                                        }
                                        val value = filter["value"]
                                        val key = filter["key"] as String?

                                        query = when (value) {
                                            is Boolean -> {
                                                if (key != null) query.x(T4.a_2(value, T4.k_2.e), key)
                                                else query.x(T4.a_2(value, T4.k_2.e), null)
                                            }
                                            is Number -> {
                                                if (key != null) query.y(key, value.toDouble())
                                                else query.y(null, value.toDouble())
                                            }
                                            else -> {
                                                if (key != null) query.z(value.toString(), key)
                                                else query.z(value.toString(), null)
                                            }
                                        }
                                    }
                                    "startAfter" -> {
                                        if (!hasOrderBy) {
                                            query = query.j(0)
                                            break@filters
                                        }
                                        val value = filter["value"]
                                        val key = filter["key"] as String?

                                        query = when (value) {
                                            is Boolean -> {
                                                if (key != null) query.t(T4.a_2(value, T4.k_2.e), key)
                                                else query.x(T4.a_2(value, T4.k_2.e), "[MAX_KEY]")
                                            }
                                            is Number -> {
                                                if (key != null) query.t(T4.j(value.toDouble(), T4.k_2.e), key)
                                                else query.y("[MAX_KEY]", value.toDouble())
                                            }
                                            else -> {
                                                if (key != null) query.w(value.toString(), key)
                                                else query.v(value.toString())
                                            }
                                        }
                                    }
                                    "endAt" -> {
                                        if (hasOrderBy) {
                                            val value = filter["value"]
                                            val key = filter["key"] as String?

                                            query = when (value) {
                                                is Boolean -> {
                                                    if (key != null) query.b(T4.a_2(value, T4.k_2.e), key)
                                                    else query.b(T4.a_2(value, T4.k_2.e), null)
                                                }
                                                is Number -> {
                                                    if (key != null) query.c(key, value.toDouble())
                                                    else query.c(null, value.toDouble())
                                                }
                                                else -> {
                                                    if (key != null) query.d(value.toString(), key)
                                                    else query.d(value.toString(), null)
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
                                                    if (key != null) query.e(T4.a_2(value, T4.k_2.e), key)
                                                    else query.b(T4.a_2(value, T4.k_2.e), "[MIN_NAME]")
                                                }
                                                is Number -> {
                                                    if (key != null) query.e(T4.j(value.toDouble(), T4.k_2.e), key)
                                                    else query.c("[MIN_NAME]", value.toDouble())
                                                }
                                                else -> {
                                                    if (key != null) query.g(value.toString(), key)
                                                    else query.f(value.toString())
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A missing sync flag in request.c means false.
                    var keepSynced = false
                    val syncValue = request.c
                    if (syncValue != null) {
                        keepSynced = syncValue
                    }

                    val queryPath = query.c as L4.g_2
                    // Rejects paths whose first segment equals T4.c_2.e. The root path is empty
                    // and skips the check, so x() is only called on non-empty paths.
                    if (!queryPath.isEmpty() && queryPath.x().equals(T4.c_2.e)) {
                        throw G4.d_2("Can't call keepSynced() on .info paths.")
                    }

                    val syncRegistration = Y0_2(query, keepSynced)
                    (query.b as L4.o_2).q(syncRegistration)

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            19 -> fetchQuery(message, promise)
            20 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                // Casts stay outside the try, so an argument of the wrong type throws to the
                // caller.
                val enabled = args[1] as Boolean

                val callBack1 = z_2(promise, 26)

                try {
                    v6.o_2.b(nativeApp).g(enabled)

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            21 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                // args[1] must arrive as Long. An Integer here throws ClassCastException before
                // the try.
                val size = args[1] as Long

                val callBack1 = z_2(promise, 15)

                try {
                    v6.o_2.b(nativeApp).f(size)

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            22 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val loggingEnabled = args[1] as Boolean

                val callBack1 = v6.i_2(promise, 0)

                try {
                    val database = v6.o_2.b(nativeApp)

                    // Level 1 when logging is enabled, 5 otherwise
                    var logLevel = 5
                    if (loggingEnabled) {
                        logLevel = 1
                    }

                    // Locks the database so the a("setLogLevel") call and the level change run as
                    // one step against other code synchronized on the same instance.
                    synchronized(database) {
                        database.a("setLogLevel")
                        database.b.e(logLevel)
                    }

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            23 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val host = args[1] as String
                val port = args[2] as Long

                val callBack1 = z_2(promise, 27)

                try {
                    val database = v6.o_2.b(nativeApp)
                    // Truncating toInt(): a Long outside the Int range wraps, so 4294967297
                    // becomes 1.
                    val portNumber = port.toInt()
                    // The emulator address can only be set before database.d exists. After that,
                    // the call is reported as an error and c is left unchanged.
                    if (database.d != null) {
                        throw IllegalStateException("Cannot call useEmulator() after instance has already been initialized.")
                    }
                    database.c = B4.a_2(host, portNumber)

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            24 -> {
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val path = args[1] as String?

                val callBack1 = z_2(promise, 19)

                try {
                    val database = v6.o_2.b(nativeApp)
                    // A null or empty path selects the root reference, built from database.d after
                    // b().
                    val databaseRef = if (path != null && path.length != 0) {
                        database.d(path)
                    } else {
                        database.b()
                        G4.f_2(database.d, L4.g_2.d)
                    }

                    // A null path from F() is reported as "/".
                    val referencePath = databaseRef.F() ?: "/"

                    callBack1.invoke(I6.i_2(v6.d_2(referencePath)))

                } catch (e: Exception) {
                    callBack1.invoke(I6.i_2(u0_2.h(e)))
                }
            }
            25 -> {
                val nativeApp = (message as List<Any?>)[0] as v6.b_2

                val callBack1 = z_2(promise, 20)

                try {
                    val database = v6.o_2.b(nativeApp)
                    database.b()
                    val repo = database.d
                    L4.q_2.b
                    repo.q(L4.j(repo, 2))

                    // Resolve the promise
                    callBack1.invoke(I6.i_2(n_2.a))

                } catch (e: Exception) {
                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
            26 -> resolveReferencePath(message, promise)
            27 -> runOnRepo(message, promise)
            28 -> setValue(message, promise)
            else -> {
                // Writes request.b with the priority in request.c.
                val args = message as List<Any?>
                val nativeApp = args[0] as v6.b_2
                val request = args[1] as v6.e_2

                val callBack1 = z_2(promise, 14)
                val priorityValue = request.c

                try {
                    val databaseReference = v6.o_2.b(nativeApp).d(request.a)

                    // Strings and numbers are used as they are; other types fall back to their text
                    val priority: Any? = when (priorityValue) {
                        is String -> priorityValue
                        is Number -> priorityValue
                        null -> null
                        else -> {
                            println("Warning: Unexpected priority type: ${priorityValue::class.java.simpleName}, value: $priorityValue")
                            priorityValue.toString()
                        }
                    }

                    val task = databaseReference.H(request.b, G2.a_2.v(databaseReference.c as L4.g_2, priority))
                    task.addOnCompleteListener(q6.g_2(12, q_2(), callBack1))

                } catch (e: Exception) {
                    // Errors are printed to stdout and also returned through callBack1.
                    println("Firebase Database setWithPriority error: ${e.message}")
                    e.printStackTrace()

                    val error = u0_2.h(e)
                    callBack1.invoke(I6.i_2(error))
                }
            }
        }
    }

    override fun g(provider: g5.b_2) {
        provider.get()!!
        throw ClassCastException()
    }

    /**
     * Both branches differ only in the value stored in k2.d_2.f. The set is skipped when E2.a_2.b
     * reports true for k2.d_2, and any Throwable is passed to E2.a_2.a rather than rethrown.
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
     * The target's expected type depends on kind. The wrong type throws ClassCastException.
     */
    override fun invoke(target: Any?) {
        when (kind) {
            0, 1, 2, 3, 4, 5, 6 -> {
                target as s0.i_2
            }
            8 -> {
                val entry = target as D_2
                val sink: G_2 = entry.b
                // Only acts for the entry that sink.j_2 currently holds and only while a listener
                // is set; other entries are ignored.
                if (entry == sink.j_2 && sink.n != null) {
                    val config: io.flutter.plugin.platform.c_2 = sink.p
                    val frameSize = config.b
                    val durationUs: Long
                    // With a frame size of -1, no frame count is derived. Otherwise the count is
                    // config.e.f divided by the frame size; for example, 19200 with frameSize 4
                    // gives 4800, which is passed to C_2.S with the track's sample rate.
                    if (frameSize != -1) {
                        val frames = ((config.e as m_2).f / frameSize).toLong()
                        val track: y_2 = sink.t
                        durationUs = C_2.S(track.a.sampleRate, frames)
                    } else {
                        durationUs = -9223372036854775807L
                    }
                    // Milliseconds since sink.W, measured on the elapsedRealtime clock.
                    val elapsedMs = SystemClock.elapsedRealtime() - sink.W
                    val listener = sink.n
                    val bufferSize = (sink.p.e as m_2).f
                    val durationMs = C_2.Z(durationUs)
                    val dispatcher: E_2 = (listener.a as I_2).Y0
                    val handler: Handler? = dispatcher.a
                    // With no handler on the dispatcher, the event is dropped.
                    if (handler != null) {
                        handler.post(t0.n_2(dispatcher, bufferSize, durationMs, elapsedMs))
                    }
                }
            }
            9 -> {
                val entry = target as D_2
                // Decremented for every entry, whether or not a listener is attached.
                G_2.c0.getAndDecrement()
                val listener = entry.b.n
                if (listener != null) {
                    entry.a.a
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
                // Stale entries are ignored, as in kinds 8 and 11.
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
                    sink.N = true
                }
            }
            else -> {
                val listener = (target as t0.C_2).a.n
                if (listener != null) {
                    val renderer: r0.b_2 = listener.a as I_2
                    // renderer.H is read under renderer.a, then pending.c is locked on its own.
                    // The two locks are never held together here.
                    val pending: p_2? = synchronized(renderer.a) {
                        renderer.H
                    }
                    if (pending != null) {
                        val lock = pending.c
                        synchronized(lock) {
                            pending.f!!
                        }
                    }
                }
            }
        }
    }

}
