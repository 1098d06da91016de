/*
 * Lists the paper sizes a caller can pick, each rendered by toString as its lowercase name, e.g.
 * A4 becomes "a4".
 */
package io.lorderel.client

/**
 * Supported Paper Formats
 */
enum class PaperFormat {
    Letter, Legal, Tabloid, Ledger, A0, A1, A2, A3, A4, A5, A6;

    override fun toString(): String = when (this) {
        Letter -> "letter"
        Legal -> "legal"
        Tabloid -> "tabloid"
        Ledger -> "ledger"
        A0 -> "a0"
        A1 -> "a1"
        A2 -> "a2"
        A3 -> "a3"
        A4 -> "a4"
        A5 -> "a5"
        A6 -> "a6"
    }
}
