/*
 * Offers an NDEF message over Android Beam on devices that have an NFC adapter. Subclasses supply
 * the payload and MIME type. The callback asks for them each time a push happens, so the message
 * always reflects their values at that moment. The payload is encoded as US-ASCII and wrapped in
 * one MIME-media record, whose type is first normalised and checked.
 */
package com.evdetor.mobile.activity;

import android.annotation.TargetApi;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Objects;

import logging.Logger2;

public abstract class NdefPushActivity extends RWAppCompatActivity {

    private NfcAdapter nfcAdapter;

    /**
     * Returning null means nothing is pushed for that event.
     */
    protected abstract String getNdefPayload();
    protected abstract String getNdefMimeType();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger2.d("Found compatible OS level, getting adapter");
        // getDefaultAdapter returns null on devices without NFC. In that case no callback is
        // registered and the activity never pushes.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            Logger2.d("Adapter is non-null, setting callback");
            nfcAdapter.setNdefPushMessageCallback(new NdefMessageCallback(), this);
        }
    }

    @TargetApi(14)
    private class NdefMessageCallback implements NfcAdapter.CreateNdefMessageCallback {
        @Override
        public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
            String payload = getNdefPayload();
            // Returning null from the callback tells the adapter that there is no message to send.
            if (payload != null){
                NdefRecord record = createNdefRecord(getNdefMimeType(),
                        payload.getBytes(Charset.forName("US-ASCII")));

                return new NdefMessage(new NdefRecord[]{record});
            } else {
                return null;
            }
        }
    }

    /**
     * Validates the normalised type. For example, " Text/Plain; charset=x " becomes "text/plain"
     * and is accepted, "/plain" throws for a missing major type, and "text/" throws for a missing
     * minor type.
     */
    private static NdefRecord createNdefRecord(String mimeType, byte[] data) {
        Objects.requireNonNull(mimeType, "mimeType is null");
        // We only do basic MIME type validation: trim and ensure all lower-case.
        String type = normalizeMimeType(mimeType);
        if (type.length() == 0) {
            throw new IllegalArgumentException("mimeType is empty");
        }
        int slash = type.indexOf('/');
        if (slash == 0) {
            throw new IllegalArgumentException("mimeType must have major type");
        }
        if (slash == type.length() - 1) {
            throw new IllegalArgumentException("mimeType must have minor type");
        }
        // missing '/' is allowed
        byte[] typeBytes = type.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, typeBytes, null, data);
    }

    private static String normalizeMimeType(String type) {
        if (type == null) {
            return null;
        }
        // Locale.ROOT keeps lower-casing the same in every locale. A parameter suffix after ';' is
        // dropped.
        type = type.trim().toLowerCase(Locale.ROOT);
        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }
}
