/*
 * Message comes from the first API error, or the default when the list is empty.
 */
package io.lorderel.client

open class RequestException(val errors: List<ApiError>, default: String) : Exception(
    if (errors.isNotEmpty()) {
        errors[0].message
    } else {
        default
    }
)
