/*
 * Stored by name in the event type, as the tests match names.
 */
package unnamed

// Types of the events that the repository writes.
enum class y00 {
    CREATED,
    SAVED,
    ATTACHMENT_ADDED,
    ADDITION_CREATED,
    MOVED,
    FILED,
    ARCHIVED,
    RE_ARCHIVED,
    RESTORED,
}
