/*
 * Request exception whose message falls back to "Unauthorized." when errors are empty.
 */
package io.lorderel.client

class UnauthorizedException(errors: List<ApiError>) : RequestException(errors, "Unauthorized.")
