package it.seneca.easysetupapp.usbserial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import it.seneca.easysetupapp.ComunicationHandleMSG;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.modbus.ModbusRTU;
import it.seneca.easysetupapp.usbserial.driver.UsbSerialPort;

/**
 * The serial port of the USB OTG cable, one for the whole app. The cable is the USB device in
 * UsbManager's list; its port is opened at the baud rate asked (9600 when none is given) and kept
 * open until closePort. A change of availability is announced with the "UsbDeviceDetector"
 * broadcast (extra "portIsAvalaible").
 */
public class UsbHolder {
    private static final String TAG = "UsbHolder";
    private static final int DEFAULT_BAUD_RATE = 9600;
    private static final String ACTION_USB_PERMISSION = "it.seneca.easysetupapp.USB_PERMISSION";
    private static UsbHolder istance;

    private final Context context;
    private UsbSerialPort port;
    private UsbDevice portDevice;
    private boolean portIsAvalaible;

    private UsbHolder(Context context) {
        this.context = context;
    }

    public static synchronized UsbHolder getIstance(Context context) {
        Context application = context.getApplicationContext();
        // A new application (only under test, where each test has its own) gets a new holder.
        if (istance == null || istance.context != application) {
            if (istance != null)
                istance.closePort();
            istance = new UsbHolder(application);
        }
        return istance;
    }

    /** True when the port can be opened at 9600 baud. */
    public boolean testPort() {
        return testPort(DEFAULT_BAUD_RATE);
    }

    /** True when the port can be opened at baudRate; getPort(baudRate) then returns it. */
    public boolean testPort(int baudRate) {
        boolean avalaible = getPort(baudRate) != null;
        synchronized (this) {
            if (avalaible == portIsAvalaible)
                return avalaible;
            portIsAvalaible = avalaible;
        }
        Intent intent = new Intent("UsbDeviceDetector");
        intent.putExtra("portIsAvalaible", avalaible);
        context.sendBroadcast(intent);
        return avalaible;
    }

    public void testPort(int machineID, HandleTestPort handleTestPort) {
        testPort(machineID, handleTestPort, DEFAULT_BAUD_RATE);
    }

    /**
     * Reads the machine ID (holding register 0) of the instrument on the cable, off the UI thread,
     * and tells handleTestPort whether it is machineID.
     */
    public void testPort(final int machineID, final HandleTestPort handleTestPort, final int baudRate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = readMachineID(baudRate) == machineID;
                handleTestPort.sendEmptyMessage(ok ? ComunicationHandleMSG.H_MSG_OK : ComunicationHandleMSG.H_MSG_NO);
            }
        }, "UsbHolder.testPort").start();
    }

    /** The machine ID, or -1 when no instrument answers. */
    private synchronized int readMachineID(int baudRate) {
        UsbSerialPort p = getPort(baudRate);
        if (p == null)
            return -1;
        try {
            byte[] req = ModbusRTU.readMultipleReg(0, 1);
            p.write(req, 50);
            int[] values = ModbusRTU.valuteResponse(req, ModbusRTU.readResponse(p));
            return values.length == 1 ? values[0] : -1;
        } catch (IOException e) {
            closePort();
            return -1;
        }
    }

    public UsbSerialPort getPort() {
        return getPort(DEFAULT_BAUD_RATE);
    }

    /** The open port at baudRate, or null when there is no cable or no permission for it yet. */
    public synchronized UsbSerialPort getPort(int baudRate) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        for (UsbDevice d : manager.getDeviceList().values())
            device = d;
        if (device == null || !device.equals(portDevice))
            closePort();
        if (device == null)
            return null;
        if (!manager.hasPermission(device)) {
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
            return null;
        }
        if (port == null) {
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null)
                return null;
            port = new UsbSerialPort(connection);
            portDevice = device;
        }
        port.setBaudRate(baudRate);
        return port;
    }

    public synchronized void closePort() {
        if (port == null)
            return;
        try {
            port.close();
        } catch (IOException e) {
            Log.d(TAG, "Port already close");
        }
        port = null;
        portDevice = null;
    }

    /**
     * Gets the result of testPort(machineID, ...) on the UI thread: enables the views only when
     * the instrument answered with the machine ID, and updates the cable label.
     */
    public static class HandleTestPort extends Handler {
        private final Context context;
        private final View[] views;

        public HandleTestPort(Context context, View... views) {
            super(Looper.getMainLooper());
            this.context = context;
            this.views = views;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean ok = msg.what == ComunicationHandleMSG.H_MSG_OK;
            for (View view : views)
                view.setEnabled(ok);
            Selector.changeLabelCable(context, ok);
        }
    }
}
