/*
 * Registers the stand-ins of this folder with Robolectric's content resolver, as the system
 * would have them: one SystemProvidersStandIn for the call log, SMS, MMS and contacts
 * authorities, one DocumentsStandIn for the document storage.
 */
package com.beltedor.telemetrics.stubs

import android.content.pm.ProviderInfo
import android.provider.CallLog
import android.provider.ContactsContract
import org.robolectric.Robolectric

object StandIns {
    fun register(): DocumentsStandIn {
        Robolectric.buildContentProvider(SystemProvidersStandIn::class.java)
            .create(ProviderInfo().apply { authority = "${CallLog.AUTHORITY};sms;mms;${ContactsContract.AUTHORITY}" })
        return Robolectric.buildContentProvider(DocumentsStandIn::class.java)
            .create(ProviderInfo().apply { authority = DocumentsStandIn.AUTHORITY }).get()
    }
}
