// Stand-in for the Firebase Realtime Database client (not served here): one database, whose
// settings may change only until its repo exists.
package database

import dbcore.Path
import dbcore.Repo

import java.net.URI

class FirebaseDatabase(val url: String) {

    val config = DatabaseConfig()

    var repo: Repo? = null

    var emulatorSettings: EmulatedServiceSettings? = null

    @Synchronized
    fun ensureRepo() {
        if (repo == null) {
            repo = Repo(config)
        }
    }

    fun assertUnfrozen(method: String) {
        if (repo != null) {
            throw DatabaseException("Calls to $method() must be made before any other usage of FirebaseDatabase instance.")
        }
    }

    @Synchronized
    fun setPersistenceEnabled(enabled: Boolean) {
        assertUnfrozen("setPersistenceEnabled")
        config.persistenceEnabled = enabled
    }

    @Synchronized
    fun setPersistenceCacheSizeBytes(size: Long) {
        assertUnfrozen("setPersistenceCacheSizeBytes")
        // Any size is taken here; the real client throws a DatabaseException for a cache size
        // below 1 MB or above 100 MB.
        config.persistenceCacheSizeBytes = size
    }

    fun getReference(path: String): DatabaseReference {
        ensureRepo()
        return DatabaseReference(repo!!, Path(path))
    }

    /** A URL on this database's own host. */
    fun getReferenceFromUrl(url: String): DatabaseReference {
        val uri = URI(url)
        if (uri.host != URI(this.url).host) {
            throw DatabaseException("Invalid URL ($url) passed to getReference(). URL was expected to match configured Database URL: ${this.url}")
        }
        return getReference(uri.path ?: "")
    }

}

/** The settings of a database; debug lines are printed at log level 1. */
class DatabaseConfig {

    var persistenceEnabled = false

    var persistenceCacheSizeBytes = 10L * 1024 * 1024

    private var logLevel = 5

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun debug(message: String) {
        if (logLevel <= 1) {
            println("D/Database: $message")
        }
    }

}

data class EmulatedServiceSettings(val host: String, val port: Int)
