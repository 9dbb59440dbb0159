// Stand-in for the media player's event dispatcher: the handler it posts on (a) and the listener of its events.
package N0

import android.os.Handler

class E_2(@JvmField val a: Handler?, val listener: (List<Any?>) -> Unit)
