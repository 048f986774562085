package bot.flexy.minecraft

/**
 * Decoded information about the project token.
 * @param projectId Project ID that this token is used for.
 * @param value Token value.
 */
data class Token (val projectId: String, val value: String)
