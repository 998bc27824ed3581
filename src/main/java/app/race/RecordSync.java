/*
 * Sends one request to the server and keeps persistent race totals; as a Runnable it can run apart
 * from its caller. run picks a service and a fallback result code from the request type,
 * sendRequest has exchange frame and post the body, then parses the reply into responseStatus and
 * the responseStream field. Failures end in a synthetic reply with status 6, so callers read a
 * result the same way either way. The static totals live in record "hmgs" through loadStats,
 * saveStats and addStats; a type-0 request flags them as syncing and clears them once the server
 * accepts.
 */
package app.race;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import zm.Mid;

public final class RecordSync implements Runnable {

    /**
     * 1 while a type-0 request is in flight; it is part of the stored record, so a sync that never
     * completed is still flagged when the record is next loaded.
     */
    public static byte syncing = 0;
    private int requestType;
    /**
     * Byte handed to the caller as the only payload byte when sendRequest throws; run sets it per
     * request type.
     */
    private byte resultCode;
    public ByteArrayOutputStream requestBody;
    /**
     * Holds the reply payload after the status byte, or after a failure a single byte: resultCode,
     * or the -5 or -6 code from exchange.
     */
    public ByteArrayInputStream responseStream;
    /**
     * Length of the last reply body: -1 until the marker is found, then the decoded length.
     */
    public long responseLength;

    /**
     * Race totals shared by all instances; resetStats clears only these four, not syncing or
     * syncCount.
     */
    private static long totalTime;
    private static int totalCount;
    private static int totalBonus;
    private static int totalPenalty;

    public HttpConnection connection;
    /**
     * Counts accepted type-0 syncs and skips 0 when the byte counter wraps round to it.
     */
    public static byte syncCount = 0;
    /**
     * Status byte from the reply; 6 until a reply is read and again after any failure.
     */
    public int responseStatus = 6;
    public static byte protocolVersion = 1;

    /**
     * Cleared at the start of each exchange and filled with every response byte read, as numbers
     * in traceLog and as upper-cased characters after the "TXT: " prefix in textLog; static, so
     * all requests share them.
     */
    public static StringBuffer traceLog = new StringBuffer();
    public static StringBuffer textLog = new StringBuffer();

    public RecordSync(int type, ByteArrayOutputStream data) {
        resultCode = 0;
        connection = null;
        requestType = type;
        requestBody = data;
    }

    /**
     * Only types 0, 2 and 3 send anything; any other type returns with resultCode 0 and
     * responseStatus 6 as constructed.
     */
    public final void run() {
        switch (requestType) {

        case 0:
            resultCode = -3;
            sendRequest((byte) 'o');
            break;

        case 2:
            resultCode = -2;
            sendRequest((byte) 1);
            break;

        case 3:
            resultCode = -1;
            sendRequest((byte) 3);
            break;
        }
    }

    private void sendRequest(byte serviceID) {
        try {
            int recordSize;
            switch (requestType) {
            // Before a type-0 request is sent the syncing flag is persisted, so the store records
            // that a sync began.
            case 0:
                syncing = 1;
                saveStats();
                break;
            default:
                break;
            }

            // The reply starts with an int count and a status byte; the count includes the status
            // byte, so recordSize - 1 payload bytes follow. An error reply from exchange, {0, 0,
            // 0, 2, 6, code}, reads as count 2 and status 6, leaving the code as the single
            // payload byte.
            DataInputStream responseStream = exchange(serviceID, requestBody);
            recordSize = responseStream.readInt();
            responseStatus = responseStream.read();

            // Only status 0 on a type-0 request ends the sync: the flag is cleared, the counter
            // bumped and the totals zeroed and saved, so later addStats calls start from zero.
            if (responseStatus == 0) {
                switch (requestType) {
                case 0:
                    syncing = 0;
                    syncCount++;
                    if (syncCount == 0)
                        syncCount = 1;
                    // Reset current stats
                    resetStats();
                    saveStats();
                    break;
                default:
                    break;
                }
            }

            // A count of 1 or less leaves the responseStream field as it was.
            if (recordSize - 1 > 0) {
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                for (int i = 0; i < recordSize - 1; i++)
                    record.write(responseStream.readByte());

                this.responseStream = new ByteArrayInputStream(
                        record.toByteArray());
            }
            responseStream.close();

        } catch (Exception e) {
            // Any exception, including a reply shorter than its count, yields status 6 with the
            // per-type resultCode as the only byte.
            responseStatus = 6;
            byte code[] = { resultCode };
            responseStream = new ByteArrayInputStream(code);
        }
    }

    /**
     * Posts the request and returns a stream over the decoded reply, or over an errorResponse
     * packet: -6 when the HTTP code is not 200, -5 on any exception.
     */
    private DataInputStream exchange(byte serviceID, ByteArrayOutputStream data) {
        RecordSync.traceLog.delete(0, RecordSync.traceLog.length());
        textLog.delete(0, textLog.length());
        textLog.append("TXT: ");

        InputStream responseStream = null;
        DataInputStream responseData = null;
        DataOutputStream requestStream = null;
        ByteArrayOutputStream requestData = null;

        byte[] buffer = data.toByteArray();
        try {
            connection = (HttpConnection) Connector
                    .open(Mid.serverUrl,
                            Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty(
                    "Content-type",
                    "application/x-www-form-urlencoded");

            // data header
            int packetSize = 6 + Mid.userId.length() + 1
                    + Mid.deviceId.length() + 1
                    + Mid.hash.length()
                    + 8;
            // packetSize counts the fixed header parts, the three strings with one extra byte
            // after userId and deviceId, the 8-byte timestamp and the body; lengths 5, 8 and 32
            // with a 10-byte body give 6+5+1+8+1+32+8+10 = 71.
            packetSize += buffer.length;

            // serializar cabecera y mensage
            requestData = new ByteArrayOutputStream();
            requestStream = new DataOutputStream(requestData);
            // Header order: size int, service id as a short, two zero bytes, protocol version,
            // user id, device id, hash, timestamp long, then the caller's body.
            requestStream.writeInt(packetSize);
            requestStream.writeShort(serviceID);
            requestStream.writeByte(0);
            requestStream.writeByte(0);

            requestStream.writeByte(RecordSync.protocolVersion);

            requestStream.write(Mid.stringBytes(Mid.userId));
            requestStream.write(Mid.stringBytes(Mid.deviceId));

            requestStream.write(Mid.stringBytes(Mid.hash));

            requestStream.writeLong(Mid.timestamp);

            requestStream.write(buffer);// Write the message body

            buffer = requestData.toByteArray();
            // Header and body together go through Mid.encode before framing, so only the marker
            // and size below travel as written.
            buffer = Mid.encode(buffer);

            // Three marker bytes plus a 4-byte size precede the encoded packet, so a 100-byte
            // encoding is sent with Content-length 107.
            int contentSize = 7 + buffer.length;

            connection.setRequestProperty("Content-length",
                    String.valueOf(contentSize));

            // Wrap the encoded packet behind a marker of three 5 bytes and its size
            requestData = new ByteArrayOutputStream();
            requestStream = new DataOutputStream(requestData);
            requestStream.writeByte(5);
            requestStream.writeByte(5);
            requestStream.writeByte(5);
            requestStream.writeInt(buffer.length);// encoded size
            requestStream.write(buffer);

            // write the packet in the open stream
            OutputStream dataContent = ((OutputConnection) connection)
                    .openDataOutputStream();
            byte[] p = requestData.toByteArray();
            dataContent.write(p, 0, p.length);

            /*
             * Close every opened stream
             */

            requestStream.close();
            requestData.close();
            data.close();

            dataContent.flush();
            dataContent.close();

            int responseCode = connection.getResponseCode();

            // A non-200 code is appended to traceLog and becomes error code -6.
            if (responseCode != HttpConnection.HTTP_OK) {
                try {
                    requestStream.close();
                    connection.close();
                } catch (Exception e) {
                    responseStatus = 6;
                }
                traceLog.append(responseCode + "");
                return errorResponse((byte) -6);
            } else {

                responseLength = -1;
                responseStream = ((InputConnection) connection)
                        .openInputStream();
                responseData = new DataInputStream(responseStream);

                // skip everything until three 5 bytes in a row
                int headCount = 0;
                int b;

                // seek the head and get the data size
                while (headCount != 3 && ((b = responseStream.read()) != -1)) {
                    traceLog.append(b + " ");
                    textLog.append(Character.toUpperCase((char) b));
                    if (b != 5) {
                        headCount = 0;
                        continue;
                    }

                    headCount++;
                    if (headCount == 3) {
                        responseLength = responseData.readInt();
                    }
                }

                traceLog.append("-LEN " + responseLength + " ");

                // A found marker with a negative length throws, which the catch turns into code
                // -5; a stream that ends before responseLength bytes throws the same way.
                if (responseLength != -1) {

                    if (responseLength < 0) {
                        throw new IOException("Invalid length "
                                + responseLength);
                    }

                    ByteArrayOutputStream received = new ByteArrayOutputStream();

                    for (long i = 0; i < responseLength; i++) {
                        int value = responseStream.read();
                        if (value == -1) {
                            throw new IOException("Unexpected end of stream");
                        }
                        byte current = (byte) value;
                        received.write(current);
                        traceLog.append(current + " ");
                        textLog.append(Character.toUpperCase((char) current));
                    }

                    byte msg[] = received.toByteArray();

                    // The raw bytes go through Mid.decode and responseLength becomes the decoded
                    // size, which is what the returned stream covers.
                    msg = Mid.decode(msg);
                    responseLength = msg.length;

                    responseData.close();

                    responseStream.close();

                    responseData = new DataInputStream(new ByteArrayInputStream(
                            msg));
                } else {

                    // Without the marker, whatever the stream still yields is returned undecoded;
                    // bytes consumed during the search appear only in the logs.
                    traceLog.append("PWHEADER NOT FOUND");

                    ByteArrayOutputStream recoveredData = new ByteArrayOutputStream();
                    int dumpData;

                    while ((dumpData = responseStream.read()) != -1) {
                        recoveredData.write(dumpData);
                        traceLog.append(dumpData + " ");
                        textLog.append(Character.toUpperCase((char) dumpData));
                    }
                    responseData.close();
                    responseStream.close();
                    responseData = new DataInputStream(
                            new ByteArrayInputStream(
                                    recoveredData.toByteArray()));
                }
            }
            return responseData;

        } catch (Exception e) {

            // Closing may itself fail, for example when the failure came before requestStream or
            // connection was created; that only sets responseStatus to 6.
            try {
                requestStream.close();
                connection.close();
            } catch (Exception exception) {
                responseStatus = 6;
            }

            return errorResponse((byte) -5);

        }

    }

    /**
     * Builds a reply in the shape sendRequest parses: int count 2, status byte 6, then the code;
     * it also replaces the responseStream field.
     */
    private DataInputStream errorResponse(byte responseStatusCode) {
        byte packet[] = { 0, 0, 0, 2, 6,
                responseStatusCode };
        responseStream = new ByteArrayInputStream(packet);
        return new DataInputStream(responseStream);
    }

    /**
     * Reloads the stored totals first so the additions build on the saved record, then saves. Time
     * is added in whole seconds, so 65999 ms adds 65; raceId is added to totalCount as given.
     */
    public static void addStats(long timeMillis, int raceId, int bonus,
            int penalty) {
        loadStats();
        totalTime += timeMillis / 1000;
        totalCount += raceId;
        totalBonus += bonus;
        totalPenalty += penalty;
        saveStats();
        RaceCanvas.statsTimestamp = 0;
    }

    private static void resetStats() {
        totalTime = 0;
        totalCount = 0;
        totalBonus = 0;
        totalPenalty = 0;
    }

    /**
     * Writes 22 bytes: syncing, syncCount, the time long and three ints; loadStats reads them back
     * in this order, so the two must change together.
     */
    public static void writeStats(DataOutputStream output) throws IOException {
        output.writeByte(syncing);
        output.writeByte(syncCount);
        output.writeLong(totalTime);
        output.writeInt(totalCount);
        output.writeInt(totalBonus);
        output.writeInt(totalPenalty);
    }

    private static void saveStats() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output;
            output = new DataOutputStream(buffer);
            writeStats(output);

            // Stored under "hmgs", the name loadStats reads.
            Mid.saveRecord("hmgs", buffer);
            output.close();
            buffer.close();

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * A missing record, or one that cannot be read in full, resets flags and totals to 0 and
     * writes a fresh record.
     */
    public static void loadStats() {
        try {
            DataInputStream input;
            if ((input = Mid.loadRecord("hmgs")) != null) {
                syncing = input.readByte();
                syncCount = input.readByte();
                totalTime = input.readLong();
                totalCount = input.readInt();
                totalBonus = input.readInt();
                totalPenalty = input.readInt();
            } else {
                syncing = 0;
                syncCount = 0;
                resetStats();
                saveStats();
            }
        } catch (Exception exc) {
            syncing = 0;
            syncCount = 0;
            resetStats();
            saveStats();
        }
    }

}
