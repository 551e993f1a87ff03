package it.seneca.easysetupapp.modbus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * Modbus RTU frames for the instrument on the cable (always station 1): requests for holding
 * registers (FC03, FC06, FC16) with their CRC, reading a reply from the port, and checking it
 * against its request. Register values are unsigned 16-bit; a float takes two registers, high word
 * first, big-endian bytes.
 */
public class ModbusRTU {
    private static final int STATION = 1;
    /** The wait for a reply ends when no byte has come for this long. */
    private static final int TIMEOUT_MS = 200;
    /** How long the line stays quiet after a whole frame before it counts as the reply. */
    private static final int FRAME_GAP_MS = 50;

    public static byte[] readMultipleReg(int address, int count) {
        return frame(3, address >> 8, address, count >> 8, count);
    }

    /** Values outside 0..65535 (e.g. negative ones) are sent as their low 16 bits. */
    public static byte[] writeSingleReg(int address, int value) {
        return frame(6, address >> 8, address, value >> 8, value);
    }

    public static byte[] writeMultipleReg(int address, int... values) {
        int[] pdu = new int[6 + 2 * values.length];
        pdu[0] = 16;
        pdu[1] = address >> 8;
        pdu[2] = address;
        pdu[3] = values.length >> 8;
        pdu[4] = values.length;
        pdu[5] = 2 * values.length;
        for (int i = 0; i < values.length; i++) {
            pdu[6 + 2 * i] = values[i] >> 8;
            pdu[7 + 2 * i] = values[i];
        }
        return frame(pdu);
    }

    /** Station address, the PDU's low bytes, then the CRC low byte first. */
    private static byte[] frame(int... pdu) {
        byte[] f = new byte[pdu.length + 3];
        f[0] = STATION;
        for (int i = 0; i < pdu.length; i++)
            f[i + 1] = (byte) pdu[i];
        int crc = crc(f, f.length - 2);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/Modbus of the first length bytes. */
    private static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static boolean crcOk(byte[] f) {
        if (f.length < 4)
            return false;
        int crc = crc(f, f.length - 2);
        return f[f.length - 2] == (byte) crc && f[f.length - 1] == (byte) (crc >> 8);
    }

    /**
     * Reads one whole reply frame (normal or exception), gathering the pieces the port gives.
     * Returns an empty array when the reply stops coming. A frame with more bytes right behind it
     * was the reply to an earlier request that was never read: it is dropped and the next is read.
     */
    public static byte[] readResponse(UsbSerialPort port) throws IOException {
        byte[] f = new byte[260];
        int length = 0;
        int needed = 2;
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            while (length < needed) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return new byte[0];
                byte[] piece = new byte[needed - length];
                int n = port.read(piece, (int) left);
                if (n <= 0)
                    continue;
                System.arraycopy(piece, 0, f, length, n);
                length += n;
                deadline = System.currentTimeMillis() + TIMEOUT_MS;
                needed = length < 2 ? 2 : frameLength(f, length);
            }
            byte[] next = new byte[1];
            if (port.read(next, FRAME_GAP_MS) <= 0)
                return Arrays.copyOf(f, needed);
            f[0] = next[0];
            length = 1;
            needed = 2;
            deadline = System.currentTimeMillis() + TIMEOUT_MS;
        }
    }

    /** Length of the frame that starts with the given bytes, as far as they tell it. */
    private static int frameLength(byte[] f, int length) { // f holds at least 2 bytes
        int function = f[1] & 0xFF;
        if ((function & 0x80) != 0)
            return 5;
        if (function == 3)
            return length < 3 ? 3 : 5 + (f[2] & 0xFF);
        if (function == 6 || function == 16)
            return 8;
        return f.length; // not a reply to any request made here: read on until it stops
    }

    /** The data bytes of a correct FC03 reply to req, or an empty array. */
    public static byte[] getByteFromResponse(byte[] req, byte[] resp) {
        int count = ((req[4] & 0xFF) << 8) | (req[5] & 0xFF);
        if (req[1] != 3 || resp.length != 5 + 2 * count || resp[0] != req[0] || resp[1] != 3
                || (resp[2] & 0xFF) != 2 * count || !crcOk(resp))
            return new byte[0];
        return Arrays.copyOfRange(resp, 3, 3 + 2 * count);
    }

    /** The register values (0..65535) of a correct FC03 reply to req, or an empty array. */
    public static int[] valuteResponse(byte[] req, byte[] resp) {
        byte[] data = getByteFromResponse(req, resp);
        int[] values = new int[data.length / 2];
        for (int i = 0; i < values.length; i++)
            values[i] = bytesToInt(data[2 * i], data[2 * i + 1]);
        return values;
    }

    /** True when resp is the correct reply to the write req: the echo (FC06), or address and count (FC16). */
    public static boolean checkResponse(byte[] req, byte[] resp) {
        if (req[1] == 6)
            return Arrays.equals(req, resp);
        return req[1] == 16 && resp.length == 8 && crcOk(resp)
                && Arrays.equals(Arrays.copyOf(req, 6), Arrays.copyOf(resp, 6));
    }

    public static float getFloat(byte[] b) {
        return getFloat(b, 0);
    }

    public static float getFloat(byte[] b, int offset) {
        return getFloat(b, offset, false);
    }

    /** littleEndian: the two bytes of each register are swapped (b1 b0 b3 b2). */
    public static float getFloat(byte[] b, int offset, boolean littleEndian) {
        byte[] bytes = Arrays.copyOfRange(b, offset, offset + 4);
        if (littleEndian)
            bytes = new byte[]{bytes[1], bytes[0], bytes[3], bytes[2]};
        return ByteBuffer.wrap(bytes).getFloat();
    }

    /** Two registers a float, high word first. */
    public static int[] fromFloat(float... floats) {
        int[] registers = new int[2 * floats.length];
        for (int i = 0; i < floats.length; i++) {
            int bits = Float.floatToIntBits(floats[i]);
            registers[2 * i] = bits >>> 16;
            registers[2 * i + 1] = bits & 0xFFFF;
        }
        return registers;
    }

    public static int bytesToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
