/*
 * Only two buckets exist, so a move is INBOX to FILED or back.
 */
package unnamed

// Buckets, stored by name in ThoughtEntity.bucket. A new thought lands in INBOX.
enum class te {
    INBOX,
    FILED,
}
