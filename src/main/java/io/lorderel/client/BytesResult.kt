package io.lorderel.client

/** Result consisting of raw PDF bytes. */
class BytesResult(override val bytes: ByteArray) : AbstractResult() {}
