package android.support.v4.media.session

import app.database.bridge.FlutterError

object b_2 {

    /** The error replied for a failed task. */
    fun l(e: Exception?): FlutterError = FlutterError("firebase_database", e?.message, null)

}
