package com.beltedor.telemetrics.ui

/** Une barre empilée : libellé et valeurs des segments. */
data class Bar(val label: String, val values: List<Double>) {
    /**
     * This is recomputed on every read, and an empty list gives 0.0.
     */
    val total: Double get() = values.sum()
}
