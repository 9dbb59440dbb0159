// Stand-in for a list factory of the host's libraries: an immutable list holding the given value.
package H3

import com.google.common.collect.ImmutableList

object K_2 {

    fun G(x: Any): Any = ImmutableList.of(x)

}
