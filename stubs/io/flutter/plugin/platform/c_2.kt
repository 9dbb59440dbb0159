// Stand-in for the audio sink's buffer configuration: frame size (b) and output buffer (e).
package io.flutter.plugin.platform

class c_2(@JvmField val b: Int, @JvmField val e: Any)
