package it.seneca.easysetupapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import it.seneca.easysetupapp.usbserial.driver.InstrumentStandIn;

/**
 * Shared test helper: the cable with the instrument stand-in, waiting, opening a screen as a user does,
 * and reading and working the widgets of a screen.
 */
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
        if (device != null)
            shadowOf(usbManager()).removeUsbDevice(device); // the cable now has another instrument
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

    /** Taps Test as the cable comes out, before Android tells the app, then puts it back; returns the title shown then. */
    public static String tapTestAsCableComesOut(AppCompatActivity a) {
        shadowOf(usbManager()).removeUsbDevice(device);
        click(a, R.id.butTest);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return a.getSupportActionBar().getTitle().toString();
    }

    /** Waits (up to 5 s each) for the threads running code of the class, e.g. a screen's test thread once told to stop. */
    public static void waitForThreadsOf(Class<?> runnables) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(runnables.getName())) {
                    t.join(5000);
                    break;
                }
    }

    /** The stand-in's holding register now. */
    public static int register(int address) {
        return InstrumentStandIn.onCable().register(address);
    }

    /** The stand-in's holding registers from first on, count of them, now. */
    public static int[] registers(int first, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = register(first + i);
        return values;
    }

    /** The instrument stops (true) or starts again (false) answering. */
    public static void silence(boolean silent) {
        InstrumentStandIn.onCable().silence(silent);
    }

    /** Runs the main looper until condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Condition not met within 15 s");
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
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a user taps the screen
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static int pos(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    public static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static int displayed(Activity a, int flipperId) {
        return ((ViewFlipper) a.findViewById(flipperId)).getDisplayedChild();
    }

    public static int mainChild(Activity a) {
        return displayed(a, R.id.main_flipView);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /** Types a value and moves the focus away, as a user leaving the field; the field must have a focus listener. */
    public static void type(Activity a, int id, String value) {
        EditText et = a.findViewById(id);
        et.setText(value);
        et.getOnFocusChangeListener().onFocusChange(et, false);
    }

    /** As type, for any field: one with no focus listener just takes the text. */
    public static void typeInAnyField(Activity a, int id, String value) {
        EditText et = a.findViewById(id);
        et.setText(value);
        if (et.getOnFocusChangeListener() != null)
            et.getOnFocusChangeListener().onFocusChange(et, false); // the user moves on
    }

    /** Types a value and leaves the field, as the user does, through the focus itself; returns what the field kept. */
    public static String typeWithFocus(Activity a, int id, String value) {
        EditText et = a.findViewById(id);
        et.requestFocus();
        et.setText(value);
        et.clearFocus();
        idle();
        return et.getText().toString();
    }

    /** Saves the configuration shown under a file name, as the user does in the save dialog. */
    public static void saveAs(Activity a, String name) {
        click(a, R.id.butSave);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.sf_etFileName)).setText(name);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void waitToast(Activity a, int res) {
        waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The latest toast's text, "" if none was shown. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Picks an item of the spinner dialog just opened. */
    public static void choose(int position) {
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(position);
        idle();
    }
}
