package com.quadelin.kochbuch.data.source

/**
 * Sealed, so a when over the cases can be exhaustive. Server keeps only the first 200 characters
 * of a detail, while Network and Parse keep the underlying exception as cause and reuse its
 * message.
 */
sealed class SourceException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** Wrong credentials. */
    class Unauthorized : SourceException("Authentication failed – check user name and app password")

    /** No account exists for the e-mail address. */
    class UserNotFound : SourceException("No account with this e-mail address")

    /** The recipe belongs to a cookbook the user can't access. */
    class NoAccess : SourceException("This recipe is in a cookbook you don't have access to")

    /** Other rejection, optionally with a server-provided detail message. */
    class Forbidden(detail: String?) : SourceException(detail ?: "Not allowed")

    /** Network failure, optionally with the URL that was requested. */
    class Network(cause: Throwable, val url: String? = null) : SourceException(cause.message ?: "Network error", cause)

    /** Server error with its status code and optional detail message. */
    class Server(val code: Int, val detail: String?) : SourceException(detail?.take(200) ?: "Server error $code")

    /** Response body could not be decoded. */
    class Parse(cause: Throwable) : SourceException("Unexpected response: ${cause.message}", cause)

    /** Recipe with the given id was not found. */
    class NotFound(id: String) : SourceException("Recipe $id not found")

    /** No schema.org/Recipe data found on a web page. */
    class NoRecipeFound : SourceException("No recipe found on this page")

    /** The cookbook can't be modified. */
    class ReadOnly : SourceException("This cookbook is read-only")
}
