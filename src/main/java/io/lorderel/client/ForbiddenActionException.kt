package io.lorderel.client

/** Thrown when the action is forbidden. */
class ForbiddenActionException(errors: List<ApiError>) : RequestException(errors, "Forbidden.") {}
