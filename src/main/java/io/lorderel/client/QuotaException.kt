/*
 * Request exception with "Quota exceeded." as fallback message when errors are empty.
 */
package io.lorderel.client

class QuotaException(errors: List<ApiError>) : RequestException(errors, "Quota exceeded.")
