package io.lorderel.client

import java.io.File

/** Abstract class resulting from an API request. */
abstract class AbstractResult : Result {
    /** Save the result to a specific path. */
    override fun saveTo(path: String) = File(path).writeBytes(bytes)
}
