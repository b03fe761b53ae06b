/*
 * Tests NFC intake of Bluetooth LE out-of-band records: a tag in the launch intent or a later new
 * intent is parsed into address, name and service info, kept for getStartupInfo and announced to a
 * kept callback. Payloads are length-prefixed fields, the first byte counting the rest.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
    private static final String OOB = "application/vnd.bluetooth.le.oob";
    /** LE address 66:55:44:33:22:11 stored reversed, plus its address type byte. */
    private static final int[] ADDRESS = {8, 0x1B, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0};
    private static final int[] NAME = {5, 0x09, 'L', 'a', 'm', 'p'};
    private static final int[] SERVICE_INFO = {3, 0x21, 0x0A, 0x0B};

    /**
     * Concatenates the fields, keeping the low byte of each int.
     */
    private static byte[] payload(int[]... fields) {
        int size = 0;
        for (int[] field : fields) size += field.length;
        byte[] bytes = new byte[size];
        int at = 0;
        for (int[] field : fields) for (int b : field) bytes[at++] = (byte) b;
        return bytes;
    }

    private static Intent tag(NdefRecord... records) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
        return intent;
    }

    private static String startupInfo() throws Exception {
        return AppStart.results(AppStart.exec("UniteNFCPlugin", "getStartupInfo", "[]")).get(0);
    }

    @Test
    public void launchTagGivesItsDeviceOnceAndSkipsOtherRecords() throws Exception {
        AppStart.boot(tag(NdefRecord.createUri("https://example.com"),
                NdefRecord.createMime(OOB, payload(ADDRESS, NAME, SERVICE_INFO))));
        // Address bytes come out reversed in hex, 66 55 44 33 22 11 as 112233445566; service info
        // is the hex of 0A 0B.
        assertEquals("S01 [{\"address\":\"112233445566\",\"name\":\"Lamp\",\"serviceInfo\":\"0a0b\"}]", startupInfo());
        // Devices are handed out once: the second call returns an empty list.
        assertEquals("S01 []", startupInfo());
    }

    @Test
    public void newIntentTellsTheKeptCallbackEachTime() throws Exception {
        AppStart.boot(null);
        String callback = AppStart.exec("UniteNFCPlugin", "setCallback", "[]");
        AppStart.app.newIntent(tag(NdefRecord.createMime(OOB, payload(ADDRESS))));
        AppStart.app.newIntent(tag(NdefRecord.createMime(OOB, payload(ADDRESS, NAME))));
        // Each new intent reaches the kept callback as status 1 "OK", and both devices queue in
        // arrival order, empty strings for missing fields.
        assertEquals(Arrays.asList("S11 sOK", "S11 sOK"), AppStart.results(callback));
        assertEquals("S01 [{\"address\":\"112233445566\",\"name\":\"\",\"serviceInfo\":\"\"},"
                + "{\"address\":\"112233445566\",\"name\":\"Lamp\",\"serviceInfo\":\"\"}]", startupInfo());
    }

    @Test
    public void loggerReceivesEveryLine() throws Exception {
        AppStart.boot(null);
        String logger = AppStart.exec("UniteNFCPlugin", "setLogger", "[]");
        AppStart.exec("UniteNFCPlugin", "scan", "[]");
        assertEquals(Arrays.asList("S11 s[i] Logger set", "S11 s[E] execute() Invalid action: scan"), AppStart.results(logger));
    }

    @Test
    public void parsingSkipsUnknownFieldsByLengthAndStopsAtCentralOnlyRoleOrCut() throws Exception {
        // An unrecognised field type with length 3, skipped by that length.
        int[] unknown = {3, 0x7F, 0x09, 0x21};
        int[] centralOnly = {2, 0x1C, 1};
        byte[] cut = payload(ADDRESS, NAME);
        // First record: parsing stops at the central-only role, so NAME after it is never read.
        // Second: two bytes cut leave the name shorter than its length byte, so only the address
        // survives.
        AppStart.boot(tag(NdefRecord.createMime(OOB, payload(unknown, ADDRESS, centralOnly, NAME)),
                NdefRecord.createMime(OOB, Arrays.copyOf(cut, cut.length - 2))));
        assertEquals("S01 [{\"address\":\"112233445566\",\"name\":\"\",\"serviceInfo\":\"\"},"
                + "{\"address\":\"112233445566\",\"name\":\"\",\"serviceInfo\":\"\"}]", startupInfo());
    }
}
