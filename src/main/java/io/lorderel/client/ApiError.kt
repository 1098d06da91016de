package io.lorderel.client

/** Represents a returned error. */
data class ApiError(val message: String) {}
