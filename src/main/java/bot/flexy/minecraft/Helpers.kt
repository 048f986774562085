package bot.flexy.minecraft

/**
 * Prints out a message to console with FlexyBot prefix.
 */
fun prefixPrint(message: String) {
    println("[FlexyBot] $message")
}

/**
 * Decodes token string into it's components.
 * @return token components or null if token is invalid.
 */
fun decodeToken(token: String): Token? {
    // Exactly one colon between digits and letters or digits, so the split yields two parts.
    val pattern = "^[0-9]+:[a-zA-Z0-9]+\$".toRegex()
    if (!pattern.matches(token)) {
        return null
    }
    // For example, "42:abc" gives Token("42", "abc").
    return Token(token.split(":")[0], token.split(":")[1])
}
