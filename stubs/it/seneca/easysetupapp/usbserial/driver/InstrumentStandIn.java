package it.seneca.easysetupapp.usbserial.driver;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the instrument on the USB cable (no instrument can be had here): a Modbus RTU slave
 * at station 1 with a bank of holding registers (unset ones read 0). It ignores frames with a bad
 * CRC or for another station, answers FC03, FC06 and FC16 from the bank and keeps what is written,
 * and answers other functions or a bad register count with a Modbus exception reply. Its first register values
 * come from the properties file named by the system property "instrument.registers" (lines
 * register=value, decimal or 0x-hex); register 0 is the machine ID.
 */
public class InstrumentStandIn {
    private static final int STATION = 1;
    private static InstrumentStandIn onCable;

    private final Map<Integer, Integer> bank = new HashMap<>();
    private volatile boolean plugged = true;
    private volatile boolean silent;

    private InstrumentStandIn(String registersFile) {
        if (registersFile == null)
            return;
        Properties p = new Properties();
        try (Reader r = new FileReader(registersFile)) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + registersFile, e);
        }
        for (String key : p.stringPropertyNames())
            bank.put(Integer.decode(key.trim()), Integer.decode(p.getProperty(key).trim()) & 0xFFFF);
    }

    /** The instrument now on the cable; a new one after unplug(). */
    public static synchronized InstrumentStandIn onCable() {
        if (onCable == null)
            onCable = new InstrumentStandIn(System.getProperty("instrument.registers"));
        return onCable;
    }

    /** Takes the instrument off the cable: its ports fail from now on. */
    public static synchronized void unplug() {
        if (onCable != null)
            onCable.plugged = false;
        onCable = null;
    }

    public boolean isPlugged() {
        return plugged;
    }

    /** While silent the instrument answers nothing. */
    public void silence(boolean silent) {
        this.silent = silent;
    }

    public synchronized int register(int address) {
        return bank.getOrDefault(address, 0);
    }

    /** The reply to one request frame, or null when the instrument keeps quiet. */
    synchronized byte[] answer(byte[] f) {
        if (silent || f.length < 4 || (f[0] & 0xFF) != STATION || crc(f, f.length - 2) != word(f, f.length - 2, true))
            return null;
        int function = f[1] & 0xFF;
        if (function == 3 && f.length == 8) {
            int address = word(f, 2, false), count = word(f, 4, false);
            if (count < 1 || count > 125)
                return exception(function, 3);
            byte[] reply = new byte[5 + 2 * count];
            reply[1] = 3;
            reply[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                int v = register(address + i);
                reply[3 + 2 * i] = (byte) (v >> 8);
                reply[4 + 2 * i] = (byte) v;
            }
            return seal(reply);
        }
        if (function == 6 && f.length == 8) {
            bank.put(word(f, 2, false), word(f, 4, false));
            return f;
        }
        if (function == 16 && f.length > 9 && f.length == 9 + (f[6] & 0xFF)) {
            int address = word(f, 2, false), count = word(f, 4, false);
            if ((f[6] & 0xFF) != 2 * count)
                return exception(function, 3);
            for (int i = 0; i < count; i++)
                bank.put(address + i, word(f, 7 + 2 * i, false));
            byte[] reply = new byte[8];
            System.arraycopy(f, 0, reply, 0, 6);
            return seal(reply);
        }
        return exception(function, 1);
    }

    /** Exception reply: 1 illegal function, 3 illegal data value. */
    private static byte[] exception(int function, int code) {
        return seal(new byte[]{0, (byte) (function | 0x80), (byte) code, 0, 0});
    }

    /** Puts the station address and the CRC (low byte first) into a reply. */
    private static byte[] seal(byte[] reply) {
        reply[0] = STATION;
        int crc = crc(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        return reply;
    }

    private static int word(byte[] b, int at, boolean lowFirst) {
        int first = b[at] & 0xFF, second = b[at + 1] & 0xFF;
        return lowFirst ? first | second << 8 : first << 8 | second;
    }

    /** CRC-16/Modbus: reflected polynomial 0xA001, start 0xFFFF. */
    private static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
        }
        return crc;
    }
}
