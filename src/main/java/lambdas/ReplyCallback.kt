package lambdas

/** The same replier under the name that the handlers use. */
typealias ReplyCallback = app.database.bridge.ResultReplier
