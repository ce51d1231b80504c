/*
 * Shows a fixed, scrollable about page made of six text items. The first item is a heading
 * statement in titleMedium. The other five are bodyMedium paragraphs about local presence-time
 * collection, SMS/RCS message counts, WhatsApp export import and what the app does not read.
 */
package com.beltedor.telemetrics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AboutScreen(padding: PaddingValues) {
    // The caller's padding is applied on the outside. The 16dp content padding sits inside it, and
    // there is a 12dp gap between consecutive items.
    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This is the only titleMedium item, so it reads as the page heading above the body
        // paragraphs.
        item {
            Text(
                "Telemetrics n’explique pas le comportement num\u00e9rique. Il le mesure pour que vous puissiez décider vous-même.",
                style = MaterialTheme.typography.titleMedium
            )
        }
        item {
            Text(
                "Telemetrics collecte localement votre temps de présence réel par application. Rien n’est transmis à un tiers.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        item {
            Text(
                "Telemetrics observe le nombre de messages SMS/RCS déjà enregistrés par le système et peut importer un export WhatsApp.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        item {
            Text(
                "Pas de lecture du contenu des fenêtres. Pas de frappe clavier. Pas de compromission de chiffrement de bout en bout.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        item {
            Text(
                "Les conversations WhatsApp ne sont jamais lues sur votre téléphone : vous importez vous-même votre export, l’application ne compte que les messages.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // The last item is a short one-liner that uses the same body style as the paragraphs.
        item {
            Text("Code open source, contributions bienvenues.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
