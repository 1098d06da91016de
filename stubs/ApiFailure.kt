package stubs

/** A refused request of the stand-in API: answered with [status] and `{"errors":[{"message":...}]}`. */
class ApiFailure(val status: Int, message: String) : Exception(message)
