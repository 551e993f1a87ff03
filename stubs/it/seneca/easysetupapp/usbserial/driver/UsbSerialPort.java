package it.seneca.easysetupapp.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Replacement for the USB serial driver's port (the driver comes from no registry), with only the
 * members the app calls. The line leads to the instrument stand-in: each frame written is handed to
 * it, and its reply comes back byte by byte at the line's speed (10 bits a byte), at most one USB
 * packet (64 bytes) a read.
 */
public class UsbSerialPort {
    private static final int PACKET_SIZE = 64;

    private final UsbDeviceConnection connection;
    private final InstrumentStandIn instrument = InstrumentStandIn.onCable();
    private final ArrayDeque<Byte> received = new ArrayDeque<>();
    private final ArrayDeque<Long> arrival = new ArrayDeque<>();
    private int baudRate = 9600;
    private boolean open = true;

    /** The port of the device the connection was opened on. */
    public UsbSerialPort(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public synchronized void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public synchronized void write(byte[] src, int timeoutMillis) throws IOException {
        if (!open)
            throw new IOException("Port closed");
        if (!instrument.isPlugged())
            throw new IOException("Device unplugged");
        byte[] reply = instrument.answer(src.clone());
        if (reply == null)
            return;
        long start = System.nanoTime();
        for (int i = 0; i < reply.length; i++) {
            received.add(reply[i]);
            arrival.add(start + (i + 1) * 10_000_000_000L / baudRate);
        }
        notifyAll();
    }

    /** Waits up to timeoutMillis for data; returns how many bytes were put in dest (0: none came). */
    public synchronized int read(byte[] dest, int timeoutMillis) throws IOException {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            if (!open)
                throw new IOException("Port closed");
            long now = System.nanoTime();
            if (!arrival.isEmpty() && arrival.peek() <= now)
                break;
            long until = arrival.isEmpty() ? end : Math.min(end, arrival.peek());
            if (until <= now)
                return 0;
            try {
                wait(Math.max(1, (until - now) / 1_000_000L));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        int n = 0;
        long now = System.nanoTime();
        while (n < dest.length && n < PACKET_SIZE && !arrival.isEmpty() && arrival.peek() <= now) {
            arrival.poll();
            dest[n++] = received.poll();
        }
        return n;
    }

    public synchronized void close() throws IOException {
        if (!open)
            throw new IOException("Port already closed");
        open = false;
        connection.close();
        notifyAll();
    }
}
