package app.dictionary

import java.io.IOException

/** No signed-in session for a call that needs one. */
class SignedOutException : FailureException("signed out")

/** The account's quota for the call is used up (HTTP 429). */
class QuotaException : FailureException("quota")

/** No answer from the server. */
class NetworkException(cause: IOException) : FailureException(cause.message)

/** The server answered with an error status. */
class HttpException(val code: Int) : FailureException("HTTP $code")
