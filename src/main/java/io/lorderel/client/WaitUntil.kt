/*
 * Wait options whose toString gives lowercase names, so DOM becomes "dom".
 */
package io.lorderel.client

enum class WaitUntil {
    Load, DOM;

    override fun toString(): String = when(this) {
        Load -> "load"
        DOM -> "dom"
    }
}
