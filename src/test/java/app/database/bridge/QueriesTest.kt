/*
 * Tests queryGet modifiers, namely orderBy, limit and cursor maps, against fixed data. It also
 * covers queryKeepSynced, ref, refFromURL, and settings that lock once the database is used.
 * keys() reads the reply's value map in its own order, which SnapshotListener keeps as query
 * order.
 */
package app.database.bridge

import database.EmulatedServiceSettings

import dbcore.Path

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QueriesTest : PluginTestBase() {

    /**
     * path is the child name used by orderByChild.
     */
    private fun orderBy(name: String, path: String? = null) = mapOf("type" to "orderBy", "name" to name, "path" to path)

    private fun limit(name: String, limit: Number) = mapOf("type" to "limit", "name" to name, "limit" to limit)

    /**
     * key is the tie-breaking child key used when values compare equal.
     */
    private fun cursor(name: String, value: Any?, key: String? = null) =
        mapOf("type" to "cursor", "name" to name, "value" to value, "key" to key)

    /**
     * Returns null when the reply has no value map.
     */
    private fun keys(path: String, vararg modifiers: Map<String, Any?>) = (get(path, *modifiers) as Map<*, *>?)?.keys?.toList()

    private val byValue = orderBy("orderByValue")

    /**
     * Mixed values: 2 under "b" and "a", the string "x", true, false, a nested map, and 1 under
     * the integer-like keys "10" and "9". The cursor tests depend on these ties.
     */
    private fun scores() = set("s", mapOf("b" to 2L, "a" to 2L, "c" to "x", "d" to true, "e" to false, "f" to mapOf("k" to 1L), "10" to 1L, "9" to 1L))

    @Test
    fun queryGetOrdersByValueThenKeyWithIntegerKeysFirst() {
        scores()
        // By value, false < true < numbers < strings < maps, and ties break by key. So e, d, then
        // the 1s under 9 and 10 (compared as integers), then the 2s under a and b, then c ("x"),
        // then f (map).
        assertEquals(listOf("e", "d", "9", "10", "a", "b", "c", "f"), keys("s", byValue))
        // By key, integer-like keys come first in numeric order (9 before 10), then the others in
        // string order.
        assertEquals(listOf("9", "10", "a", "b", "c", "d", "e", "f"), keys("s", orderBy("orderByKey")))
        // A nested map is replied as a nested map.
        assertEquals(mapOf("k" to 1L), (get("s", byValue) as Map<*, *>)["f"])
    }

    @Test
    fun queryGetOrdersByChildAndPriorityAndLimits() {
        set("people", mapOf("x" to mapOf("age" to 30L), "y" to mapOf("age" to 20L), "z" to mapOf("age" to 25L)))
        val byAge = orderBy("orderByChild", "age")
        // Ages 20, 25 and 30 give y, z, x.
        assertEquals(listOf("y", "z", "x"), keys("people", byAge))
        // A limit of 2.7 returns two children.
        assertEquals(listOf("y", "z"), keys("people", byAge, limit("limitToFirst", 2.7)))
        // limitToLast keeps the end of the order, so the oldest, x.
        assertEquals(listOf("x"), keys("people", byAge, limit("limitToLast", 1)))
        set("pr/a", 1L, 3L)
        set("pr/b", 1L, "s")
        set("pr/c", 1L, 1.5)
        set("pr/d", 1L)
        // By priority, d without a priority comes first, then the numbers ascending (c at 1.5, a
        // at 3), then b's string.
        assertEquals(listOf("d", "c", "a", "b"), keys("pr", orderBy("orderByPriority")))
    }

    @Test
    fun queryGetStartCursors() {
        scores()
        // startAt 2 begins at the first value 2 (a) and keeps the string and the map after it.
        assertEquals(listOf("a", "b", "c", "f"), keys("s", byValue, cursor("startAt", 2L)))
        // The key "b" also skips a, which has the same value.
        assertEquals(listOf("b", "c", "f"), keys("s", byValue, cursor("startAt", 2L, "b")))
        // Only e (false) lies before true.
        assertEquals(listOf("d", "9", "10", "a", "b", "c", "f"), keys("s", byValue, cursor("startAt", true)))
        // Strings from "x" onward, then maps.
        assertEquals(listOf("c", "f"), keys("s", byValue, cursor("startAt", "x")))
        // startAfter skips every child equal to 2.
        assertEquals(listOf("c", "f"), keys("s", byValue, cursor("startAfter", 2L)))
        // With key "a", only a is skipped among the 2s.
        assertEquals(listOf("b", "c", "f"), keys("s", byValue, cursor("startAfter", 2L, "a")))
        assertEquals(listOf("9", "10", "a", "b", "c", "f"), keys("s", byValue, cursor("startAfter", true)))
        // (false, "e") is e itself, so d comes next.
        assertEquals(listOf("d", "9", "10", "a", "b", "c", "f"), keys("s", byValue, cursor("startAfter", false, "e")))
        assertEquals(listOf("f"), keys("s", byValue, cursor("startAfter", "x")))
        // c is the only "x", so passing key "c" excludes it too.
        assertEquals(listOf("f"), keys("s", byValue, cursor("startAfter", "x", "c")))
        // Integer-like keys rank before all strings, so 9 and 10 fall before "b".
        assertEquals(listOf("b", "c", "d", "e", "f"), keys("s", orderBy("orderByKey"), cursor("startAt", "b")))
    }

    @Test
    fun queryGetEndCursors() {
        scores()
        assertEquals(listOf("e", "d"), keys("s", byValue, cursor("endAt", true)))
        // Stops at (1, "9"), leaving out 10, which also holds 1.
        assertEquals(listOf("e", "d", "9"), keys("s", byValue, cursor("endAt", 1L, "9")))
        // Everything except the map f.
        assertEquals(listOf("e", "d", "9", "10", "a", "b", "c"), keys("s", byValue, cursor("endAt", "x")))
        assertEquals(listOf("e", "d"), keys("s", byValue, cursor("endBefore", 1L)))
        // "9" ranks before "10", so only 9 survives endBefore (1, "10").
        assertEquals(listOf("e", "d", "9"), keys("s", byValue, cursor("endBefore", 1L, "10")))
        // Only false comes before true.
        assertEquals(listOf("e"), keys("s", byValue, cursor("endBefore", true)))
        assertEquals(listOf("e"), keys("s", byValue, cursor("endBefore", true, "d")))
        assertEquals(listOf("e", "d", "9", "10", "a", "b"), keys("s", byValue, cursor("endBefore", "x")))
        // c is the only "x", so the key doesn't change the result.
        assertEquals(listOf("e", "d", "9", "10", "a", "b"), keys("s", byValue, cursor("endBefore", "x", "c")))
        // Only the integer-like keys rank below "a".
        assertEquals(listOf("9", "10"), keys("s", orderBy("orderByKey"), cursor("endBefore", "a")))
    }

    @Test
    fun queryGetCursorsBeforeAnyOrderBy() {
        scores()
        // A cursor placed before orderBy replies a null snapshot, not an error.
        val reply = send("queryGet", app, QueryRequest("s", listOf(cursor("startAfter", 1L), byValue), null))
        assertEquals(listOf(listOf(mapOf("snapshot" to null))), reply)
        // Without an orderBy, endAt 1 excludes none of the eight children.
        assertEquals(8, keys("s", cursor("endAt", 1L), limit("limitToFirst", 8))!!.size)
        val empty = send("queryGet", app, QueryRequest("none", emptyList(), null)).single() as List<*>
        assertEquals(mapOf("snapshot" to mapOf("key" to "none", "value" to null, "exists" to false)), empty.single())
    }

    @Test
    fun queryKeepSyncedKeepsThePathOrNot() {
        // Only the path is kept synced; the modifiers don't change it.
        val modifiers = listOf(byValue, cursor("startAt", 1L), limit("limitToLast", 2L))
        assertEquals(OK, send("queryKeepSynced", app, QueryRequest("s", modifiers, true)))
        assertEquals(setOf(Path("s")), database.repo!!.keptSynced)
        // A null value stops syncing the path.
        assertEquals(OK, send("queryKeepSynced", app, QueryRequest("s", modifiers, null)))
        assertTrue(database.repo!!.keptSynced.isEmpty())
        // A modifier with an unknown type is skipped without an error.
        assertEquals(OK, send("queryKeepSynced", app, QueryRequest("t", listOf(cursor("startAt", 1L), mapOf("type" to 3)), true)))
        assertEquals(setOf(Path("t")), database.repo!!.keptSynced)
        val error = send("queryKeepSynced", app, QueryRequest(".info/connected", emptyList(), true)).single() as List<*>
        // error[1] is the exception's toString(), which includes the package.
        assertEquals("database.DatabaseException: Can't call keepSynced() on .info paths.", error[1])
    }

    @Test
    fun refAndRefFromUrlReplyThePath() {
        // Both null and "" mean the root, "/".
        assertEquals(listOf(listOf(DatabaseReferencePlatform("/"))), send("ref", app, null))
        assertEquals(listOf(listOf(DatabaseReferencePlatform("/"))), send("ref", app, ""))
        val url = "https://demo.example.test/x/y"
        // The URL's path part becomes the reference, and a URL with no path gives "/".
        assertEquals(listOf(listOf(DatabaseReferencePlatform("/x/y"))), send("refFromURL", app, url))
        assertEquals(listOf(listOf(DatabaseReferencePlatform("/"))), send("refFromURL", app, "https://demo.example.test"))
        // A URL on another host fails.
        val error = send("refFromURL", app, "https://other.example.test/x").single() as List<*>
        assertEquals("DatabaseException", error[0])
    }

    @Test
    fun settingsSucceedUntilTheDatabaseIsUsed() {
        // Each setting succeeds before first use, and the checks below show that every one was
        // stored.
        assertEquals(OK, send("setPersistenceEnabled", app, true))
        assertEquals(OK, send("setPersistenceCacheSizeBytes", app, 2_000_000L))
        assertEquals(OK, send("setLoggingEnabled", app, true))
        assertEquals(OK, send("useDatabaseEmulator", app, "localhost", 9000L))
        assertTrue(database.config.persistenceEnabled)
        assertEquals(2_000_000L, database.config.persistenceCacheSizeBytes)
        assertEquals(EmulatedServiceSettings("localhost", 9000), database.emulatorSettings)
        // Settings alone don't create the repo.
        assertEquals(null, database.repo)
        // The first ref creates the repo, and from then on every setting is refused.
        send("ref", app, "a")
        for ((channel, value) in listOf("setPersistenceEnabled" to false, "setPersistenceCacheSizeBytes" to 1L, "setLoggingEnabled" to false)) {
            val error = send(channel, app, value).single() as List<*>
            assertEquals("DatabaseException", error[0])
        }
        val error = send("useDatabaseEmulator", app, "other.local", 1L).single() as List<*>
        // The emulator refusal is an IllegalStateException, while the other settings give
        // DatabaseException; the stored values stay as they were.
        assertEquals("IllegalStateException", error[0])
        assertEquals(EmulatedServiceSettings("localhost", 9000), database.emulatorSettings)
        assertTrue(database.config.persistenceEnabled)
    }

}
