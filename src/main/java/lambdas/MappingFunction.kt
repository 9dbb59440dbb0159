/*
 * Casts the input to Tracks.Group, so null or any other type throws ClassCastException.
 */
package lambdas

import androidx.media3.common.Tracks

import com.google.common.base.Function

/** Kind 23 maps a track group to its media track group. */
class MappingFunction(val kind: Int) : Function<Any?, Any?> {

    override fun apply(input: Any?): Any? = (input as Tracks.Group).mediaTrackGroup

}
