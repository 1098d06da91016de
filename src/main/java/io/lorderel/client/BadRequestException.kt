package io.lorderel.client

/** Thrown on validation errors. */
class BadRequestException(errors: List<ApiError>) : RequestException(errors, "Bad request.") {}
