package io.lorderel.client

/** PDF media types. */
enum class Media {
    /** Screen rendering mode. */
    Screen,

    /** Print rendering mode. */
    Print,
    ;

    /**
     * These lowercase forms differ from name(), which keeps the capitalised names.
     */
    override fun toString() = when (this) {
        Screen -> "screen"
        Print -> "print"
    }
}
