package io.lorderel.client

/** API error response. */
class ErrorResponse(val errors: List<ApiError> = emptyList()) {
    /**
     * The empty companion lets extension functions be called on the class.
     */
    companion object {}
}
