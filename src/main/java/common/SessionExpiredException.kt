package common

import java.io.IOException

/** The server no longer accepts the session's token. */
class SessionExpiredException(message: String) : IOException(message)
