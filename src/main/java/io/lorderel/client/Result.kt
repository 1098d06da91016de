package io.lorderel.client

interface Result {
    fun getBytes(): ByteArray
    fun saveTo(path: String)
}
