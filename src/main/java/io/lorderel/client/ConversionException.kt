package io.lorderel.client

/** Thrown when conversion fails. */
class ConversionException(errors: List<ApiError>) : RequestException(errors, "Conversion failed.") {}
