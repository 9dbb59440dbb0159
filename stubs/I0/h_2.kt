// Stand-in for a value holder of the host's libraries.
package I0

class h_2(@JvmField val a: Any)
