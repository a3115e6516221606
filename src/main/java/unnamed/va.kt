/*
 * Durations that the review test adds directly to Instants.
 */
package unnamed

import java.time.Duration

// Archive review: a is how long after archiving a thought becomes due, b how long a deferral holds.
object va {
    val a: Duration = Duration.ofDays(30)
    val b: Duration = Duration.ofDays(7)
}
