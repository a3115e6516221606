package unnamed

// An attachment that waits to be saved; its id becomes the stored attachment id.
data class qz0(
    val id: String,
    val type: String,
    val displayName: String,
    val uri: String,
    val mimeType: String?,
)
