/*
 * Actor values for events; USER is the only one defined.
 */
package unnamed

// Who acted on a thought.
enum class r00 {
    USER,
}
