package io.lorderel.client

import java.time.Duration
import java.time.OffsetDateTime

/** Hosted conversion result details. */
data class ConversionResult(
    val size: Int,
    val width: Int,
    val height: Int,
    val expiresAt: OffsetDateTime?,
    val runtime: Duration,
    val url: String
) {}
