/*
 * Both log at warning level under one tag; only the message tells them apart.
 */
package unnamed

import android.util.Log

// Reports refusals: n for refused input, q for a thought that is not found.
object wa {
    private const val TAG = "CobbleBucket"

    fun n(message: String) {
        Log.w(TAG, message)
    }

    fun q(message: String) {
        Log.w(TAG, message)
    }
}
