package it.seneca.easysetupapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import it.seneca.easysetupapp.usbserial.driver.InstrumentStandIn;

/** Shared test helper: the cable with the instrument stand-in, waiting, and opening a screen as a user does. */
public final class TestBench {
    private static UsbDevice device;
    private static int plugs;

    private TestBench() {
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the cable with a fresh stand-in holding the registers of registersFile (path from the project root). */
    public static void plug(String registersFile) {
        System.setProperty("instrument.registers", registersFile);
        InstrumentStandIn.unplug();
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++plugs), 0x0403, 0x6001, 0, 0, 0,
                "stand-in", "USB serial cable", "1", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    /** Pulls the cable out, as Android tells it. */
    public static void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        InstrumentStandIn.unplug();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's holding register now. */
    public static int register(int address) {
        return InstrumentStandIn.onCable().register(address);
    }

    /** The instrument stops (true) or starts again (false) answering. */
    public static void silence(boolean silent) {
        InstrumentStandIn.onCable().silence(silent);
    }

    /** Runs the main looper until condition holds; fails after 5 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Condition not met within 5 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts Selector, clicks the row of the instrument with id instrumentId and starts the Intent
     * Selector sent; returns that activity resumed, with its port test done.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(int instrumentId) {
        ActivityController<Selector> selector = Robolectric.buildActivity(Selector.class).setup();
        ListView list = selector.get().findViewById(R.id.s_list);
        int position = 0;
        while (list.getAdapter().getItemId(position) != instrumentId)
            position++;
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(selector.get()).getNextStartedActivity();
        selector.pause();
        Class<T> screen;
        try {
            screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        selector.stop();
        waitForPortTest();
        return activity;
    }

    /** Waits for the machine ID checks started by UsbHolder and handles their results. */
    public static void waitForPortTest() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("UsbHolder.testPort")) {
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
