// Stand-in for the Firebase Realtime Database client (not served here): the check that a value is
// made of maps, lists, strings, booleans and numbers only.
package dbmapper

import database.DatabaseException

object CustomClassMapper {

    /**
     * Other classes throw here; the real mapper turns Java beans into maps.
     */
    fun convertToPlainJavaTypes(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is Number -> value
        is Map<*, *> -> value.entries.associate { (key, child) ->
            (key as? String ?: throw DatabaseException("Maps with non-string keys are not supported")) to
                convertToPlainJavaTypes(child)
        }
        is List<*> -> value.map(::convertToPlainJavaTypes)
        else -> throw DatabaseException("Can't convert a value of ${value.javaClass.name}")
    }

}
