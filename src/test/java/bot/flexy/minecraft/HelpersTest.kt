/*
 * Checks that decodeToken turns a well-formed token into its two parts and gives null for each of
 * eight malformed strings.
 */
package bot.flexy.minecraft

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HelpersTest {
    @Test
    fun `decodeToken takes digits, a colon and letters or digits, and refuses any other form`() {
        assertEquals(Token("42", "abc1"), decodeToken("42:abc1"))
        for (token in listOf("", "42", "42:", ":abc", "a2:abc", "42:ab-c", "42:abc:d", " 42:abc")) {
            // The token doubles as the failure message, naming the input that decoded.
            assertNull(decodeToken(token), token)
        }
    }
}
