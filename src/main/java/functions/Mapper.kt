/*
 * A single-method interface from any value to any value, so a lambda can stand in for it.
 */
package functions

fun interface Mapper {

    fun apply(input: Any?): Any?

}
