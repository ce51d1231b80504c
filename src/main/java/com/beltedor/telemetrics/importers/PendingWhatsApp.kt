package com.beltedor.telemetrics.importers

import com.beltedor.telemetrics.core.WhatsAppParser

/** Fichier WhatsApp analysé, en attente d'un nom de discussion. */
data class PendingWhatsApp(
    val chatName: String,
    val result: WhatsAppParser.Result,
)
