/*
 * Reads the NDEF messages carried by the launch intent or by a later new intent, keeps only MIME
 * records of the BLE OOB type, and parses each payload into an address, a name and service info.
 * The parsed results wait in a queue that is shared under a lock. The JavaScript side drains that
 * queue with getStartupInfo, and the callback stored by setCallback gets a payload-less OK
 * whenever the queue is non-empty after an intent. The first execute call of any action processes
 * the activity's launch intent once. Log lines also go to the setLogger callback once it is
 * stored.
 */
package com.welvalia.unite;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component to access information about NFC phone was started with
 */
public class UniteNFCPlugin extends CordovaPlugin {

    private static final String LOG_TAG = UniteNFCPlugin.class.getSimpleName();

    /**
     * BTOOB mime type string
     */
    public static final byte[] TYPE_BLE_OOB =
            "application/vnd.bluetooth.le.oob".getBytes(Charset.forName("US-ASCII"));
    /**
     * Compared against the single role byte in parse; when it matches, parsing stops and later
     * fields of the payload are ignored.
     */
    public static final int BT_HANDOVER_LE_ROLE_CENTRAL_ONLY = 1;

    /**
     * BTOOB field types
     */
    private static final int BT_HANDOVER_TYPE_LE_ROLE = 0x1C;
    /**
     * Each constant is the type byte that follows a field's length byte in the OOB payload.
     */
    private static final int BT_HANDOVER_TYPE_SHORT_LOCAL_NAME = 0x8;
    private static final int BT_HANDOVER_TYPE_LONG_LOCAL_NAME = 0x9;
    private static final int BT_HANDOVER_TYPE_MAC = 0x1B;
    private static final int BT_HANDOVER_TYPE_SERVICE_INFO = 0x21;
    private static final int BT_HANDOVER_TYPE_SECURITY_MANAGER_TK = 0x10;
    /**
     * A temporary key field is read only when its data length is exactly this many bytes.
     */
    public static final int SECURITY_MANAGER_TK_SIZE = 16;

    /**
     * Cordova callbacks for Logging (setLogger) and for NFC callbacks (setCallback)
     */
    private CallbackContext callbackLogger = null;
    /**
     * Stored by setCallback and reused for every ping, so it relies on sendKept keeping it open.
     */
    private CallbackContext callbackNfcNotification = null;

    public String name;
    public boolean valid = false;
    public boolean carrierActivating = false;
    /**
     * Guards the one-time processing of the activity's launch intent on the first execute call,
     * whatever its action is.
     */
    private boolean initialized = false;
    /**
     * processIntent appends to this list and getStartupInfo snapshots and clears it; both lock on
     * the list itself.
     */
    private ArrayList<Result> results = new ArrayList<Result>();

    /**
     * Writes to logcat and, once setLogger has stored a callback, forwards the line with an "[i] "
     * prefix.
     */
    private void log(String s) {
        Log.i(LOG_TAG, s);

        if (callbackLogger != null)
            sendKept(callbackLogger, new PluginResult(PluginResult.Status.OK, "[i] " + s));
    }

    /**
     * Same as log, but uses the error level and an "[E] " prefix.
     */
    private void logErr(String s) {
        Log.e(LOG_TAG, s);

        if (callbackLogger != null)
            sendKept(callbackLogger, new PluginResult(PluginResult.Status.OK, "[E] " + s));
    }

    /**
     * Sends a result that keeps the callback open for the next one.
     */
    private static void sendKept(CallbackContext callback, PluginResult result) {
        // Without keepCallback Cordova releases the callback after one result, so only the first
        // log line or ping would reach JavaScript.
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }

    /**
     * One parsed OOB record. address holds 6 bytes in reversed (display) order, and serviceInfo
     * holds the raw field bytes.
     */
    private static class Result {
        public byte[] address;
        public String name;
        public byte[] serviceInfo;
    }

    /**
     * Parser for BLE OOB handover packets
     *
     * @param msgBuff BLE OOB handover buffer
     * @return Result - result of parsing operation
     */
    private Result parse(ByteBuffer msgBuff) {
        // Each field is a length byte that counts the type byte plus the data, then the type byte,
        // then len-1 data bytes. For example, 05 09 'A' 'B' 'C' 'D' gives len 5 with type 0x09, so
        // 4 bytes are read and the name is "ABCD".
        Result result = new Result();

        try {
            while (msgBuff.remaining() > 0) {
                // Masking with 0xFF keeps lengths of 128 to 255 positive instead of negative.
                int len = msgBuff.get() & 0xFF;
                byte type = msgBuff.get();

                switch (type) {
                    case BT_HANDOVER_TYPE_MAC:
                        // Six address bytes are read here and one more byte is skipped, so this
                        // case consumes 7 data bytes whatever len says.
                        result.address = parseMacFromBluetoothRecord(msgBuff);
                        msgBuff.position(msgBuff.position() + 1);
                        break;

                    case BT_HANDOVER_TYPE_SERVICE_INFO: {
                        // The data size is len minus the type byte. A field with len 1 yields an
                        // empty array.
                        byte[] serviceInfo = new byte[len - 1];
                        msgBuff.get(serviceInfo);
                        result.serviceInfo = serviceInfo;
                    }
                    break;

                    case BT_HANDOVER_TYPE_LONG_LOCAL_NAME: {
                        byte[] bytes = new byte[len - 1];
                        msgBuff.get(bytes);
                        result.name = new String(bytes, Charset.forName("UTF-8"));
                    }
                    break;

                    case BT_HANDOVER_TYPE_SECURITY_MANAGER_TK: {
                        int bytesLeft = len - 1;
                        // Only a 16-byte key is read. The bytes are read to move the buffer past
                        // them, because Result has no field for them.
                        if (bytesLeft != SECURITY_MANAGER_TK_SIZE)
                            break;

                        byte[] tk = new byte[bytesLeft];
                        msgBuff.get(tk);
                    }
                    break;

                    case BT_HANDOVER_TYPE_LE_ROLE:
                        // stop parsing once a central-only role is announced
                        if (msgBuff.get() == BT_HANDOVER_LE_ROLE_CENTRAL_ONLY)
                            return result;
                        break;

                    default:
                        // Skips the data of unrecognised types. For example, len 3 skips 2 bytes.
                        // A length that points past the limit makes position() throw
                        // IllegalArgumentException, which the handler below catches.
                        msgBuff.position(msgBuff.position() + len - 1);
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
            logErr("BT OOB: invalid BT address");
        } catch (BufferUnderflowException e) {
            logErr("BT OOB: payload shorter than expected");
        }

        return result;
    }

    /**
     * Parse BT mac address from OOB packet
     *
     * @param buffer
     * @return byte[] of 6 bytes - decoded BT address
     */
    private static byte[] parseMacFromBluetoothRecord(ByteBuffer buffer) {
        // Reverses the 6 bytes in place by swapping the pairs (0,5), (1,4) and (2,3). For example,
        // 01 02 03 04 05 06 becomes 06 05 04 03 02 01. Fewer than 6 remaining bytes throw
        // BufferUnderflowException into parse.
        byte[] ret = new byte[6];
        buffer.get(ret);

        // reverted address is recovered

        byte tmp;

        for (int i = 0; i < 3; i++) {
            tmp = ret[i];
            ret[i] = ret[5 - i];
            ret[5 - i] = tmp;
        }

        return ret;
    }

    private static String toHexString(byte[] bytes) {
        if (bytes == null)
            return "";

        // BigInteger with signum 1 reads the bytes as an unsigned big-endian number, and the width
        // of two digits per byte keeps leading zeros. For example, {0x00, 0x1A} gives width 4 and
        // the string "001a".
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }


    /**
     * Only ACTION_NDEF_DISCOVERED intents are parsed. The extras are read before the action check
     * only for logging.
     */
    private void processIntent(Intent intent) {
        if (intent == null) {
            log("processIntent() Intent is null");
            return;
        }

        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null)
            log("processIntent() Got EXTRA_NDEF_MESSAGES: " + messages.length);

        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            log("processIntent() Not my action: " + intent.getAction());
            return;
        }

        if (messages != null) {
            for (Parcelable p : messages) {
                log("processIntent() Processing message");

                NdefMessage ndefMessage = (NdefMessage) p;
                NdefRecord[] ndefRecords = ndefMessage.getRecords();

                log("processIntent() Records: " + ndefRecords.length);

                for (NdefRecord record : ndefRecords) {
                    // A record must match both the MIME-media TNF and the exact BLE OOB type
                    // bytes. Any other record is skipped.
                    if (record.getTnf() != NdefRecord.TNF_MIME_MEDIA ||
                            !Arrays.equals(record.getType(), TYPE_BLE_OOB)) {
                        log("processIntent() Skipping record");
                        continue;
                    }

                    log("processIntent() Parsing record");

                    ByteBuffer buffer = ByteBuffer.wrap(record.getPayload());
                    Result result = parse(buffer);

                    // Records without a MAC field are dropped, so every queued result has an
                    // address.
                    if (result == null || result.address == null)
                        continue;

                    log("processIntent() Saving result");
                    synchronized (results) {
                        results.add(result);
                    }
                }
            }
        }

        // The result carries no payload and keeps the callback. The data is read with the
        // getStartupInfo action.
        if (results.size() > 0 && callbackNfcNotification != null)
            sendKept(callbackNfcNotification, new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * NFC intents delivered to the running activity arrive here. Exceptions are logged so that
     * super.onNewIntent still runs.
     */
    @Override
    public void onNewIntent(Intent intent) {
        log("onNewIntent()");
        try {
            processIntent(intent);
        } catch (Exception e) {
            logErr("onNewIntent() " + e.getMessage());
        }
        super.onNewIntent(intent);
    }


    /**
     * The launch intent is processed before the action is dispatched. If setLogger is the first
     * call, those startup log lines are sent before the logger is stored; if setCallback comes
     * later than that startup processing, no ping is sent for it and results wait for
     * getStartupInfo.
     */
    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if (!initialized) {
                initialized = true;

                try {
                    log("Initialize");
                    processIntent(cordova.getActivity().getIntent());
                } catch (Exception e) {
                    logErr("Initialize() " + e.getMessage());
                }
            }

            if ("setLogger".equals(action)) {
                this.callbackLogger = callbackContext;
                log("Logger set");

            } else if ("setCallback".equals(action)) {
                this.callbackNfcNotification = callbackContext;
                log("Callback set");

            } else if ("getStartupInfo".equals(action)) {
                ArrayList<Result> _results;
                synchronized (results) {
                    // Copying and clearing under one lock hands each queued result to exactly one
                    // getStartupInfo call.
                    _results = new ArrayList<Result>(results);
                    results.clear();
                }

                JSONArray resultArray = new JSONArray();

                if (_results.size() > 0) {
                    for (Result r : _results) {
                        JSONObject o = new JSONObject();

                        // A missing name becomes "", and a missing serviceInfo becomes "" through
                        // toHexString. The address is 12 hex characters.
                        if (r.name == null)
                            r.name = "";

                        o.put("address", toHexString(r.address));
                        o.put("name", r.name);
                        o.put("serviceInfo", toHexString(r.serviceInfo));

                        resultArray.put(o);
                    }
                }

                // When nothing is queued, the reply is an empty array.
                callbackContext.success(resultArray);
            } else {
                logErr("execute() Invalid action: " + action);
                // Returning false makes Cordova report the action as invalid.
                return false;
            }

        } catch (Exception e) {
            // Exceptions from any action are logged only, and execute still returns true.
            logErr("execute(): " + e.getMessage());
        }

        return true;
    }

}
