package bot.flexy.minecraft

/**
 * Class to hold information about environment that will be used.
 */
enum class Environment {

    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    fun getDomain(): String {
        return when (this) {
            DEVELOPMENT -> "flexybot.si"
            STAGING -> "flexybot.dev"
            PRODUCTION -> "flexy.bot"
        }
    }

    companion object {

        /**
         * Fixed to PRODUCTION, so getDomain() on it gives "flexy.bot".
         */
        val current: Environment = PRODUCTION

    }

}
