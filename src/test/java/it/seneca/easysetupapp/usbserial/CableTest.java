/*
 * Robolectric tests of how screens react when TestBench plugs or unplugs a simulated cable
 * described by a properties file. The tests cover the selector's cable label and the help screen
 * behind it, and the unplug message with its tick box. They also check that an instrument screen
 * enables its load and send buttons only when the device on the cable is its own model. The checks
 * are made while the selector stays in front or after the menu's recheck, whose port test runs in
 * the background and must be awaited.
 */
package it.seneca.easysetupapp.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.seneca.easysetupapp.OtgCableConnectionInfo;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.Selector;
import it.seneca.easysetupapp.TestBench;

@RunWith(RobolectricTestRunner.class)
public class CableTest {
    /**
     * Properties files for the simulated device: ZKEY matches the screen that TestBench.open(0)
     * opens, and OTHER does not.
     */
    private static final String ZKEY = "src/test/resources/instruments/zkey.properties";
    private static final String OTHER = "src/test/resources/instruments/other-model.properties";

    /**
     * A plugged cable shows the pluged_correct_device text on a disabled button. Without a cable
     * the button shows plug_device and stays enabled, so a click on it can open the help.
     */
    private static void assertLabel(Activity a, int id, boolean plugged) {
        Button label = a.findViewById(id);
        assertEquals(a.getString(plugged ? R.string.pluged_correct_device : R.string.plug_device), label.getText().toString());
        assertEquals(!plugged, label.isEnabled());
    }

    @Test
    public void selectorWithoutCableAsksForItAndShowsTheHelp() {
        Selector selector = Robolectric.setupActivity(Selector.class);
        assertLabel(selector, R.id.tvLablelCable, false);

        // Robolectric only records the intent the click starts, so the help activity is built from
        // that recorded intent.
        selector.findViewById(R.id.tvLablelCable).performClick();
        OtgCableConnectionInfo help = Robolectric.buildActivity(OtgCableConnectionInfo.class,
                shadowOf(selector).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.occ_button1).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void unplugInFrontOfSelectorShowsTheMessageUntilTicked() {
        TestBench.plug(OTHER);
        ActivityController<Selector> controller = Robolectric.buildActivity(Selector.class).setup();
        Selector selector = controller.get();
        assertLabel(selector, R.id.tvLablelCable, true);

        // No lifecycle call comes between the unplug and the check, so the selector must react to
        // the cable change while it is in front.
        TestBench.unplug();
        assertLabel(selector, R.id.tvLablelCable, false);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        ((CheckBox) message.findViewById(R.id.chShowMSGUnplug)).setChecked(true);
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestBench.plug(OTHER);
        // The cable is plugged in again and the lifecycle is run once more before the label must
        // show plugged again.
        controller.pause().resume();
        assertLabel(selector, R.id.tvLablelCable, true);
        TestBench.unplug();
        assertLabel(selector, R.id.tvLablelCable, false);
        // The same dialog object is still the latest one, so ticking the box stopped a second
        // message from being created on the next unplug.
        assertSame(message, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void instrumentScreenTalksOnlyToItsOwnModel() {
        TestBench.plug(OTHER);
        // Screen 0 opens with the wrong model on the cable, so its load and send buttons start
        // disabled.
        Activity zKey = TestBench.open(0);
        Button load = zKey.findViewById(R.id.mcl_loadConfigFD), send = zKey.findViewById(R.id.butSend);
        assertFalse(load.isEnabled() || send.isEnabled());
        assertLabel(zKey, R.id.tvLablelCable2, false);

        TestBench.plug(ZKEY);
        // Plugging the right device changes nothing by itself; the recheck menu item starts a port
        // test, and the buttons are checked only after it has ended.
        shadowOf(zKey).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitForPortTest();
        assertTrue(load.isEnabled() && send.isEnabled());
        assertLabel(zKey, R.id.tvLablelCable2, true);

        TestBench.unplug();
        // Removing the device also needs a recheck and a wait before both buttons turn off again.
        shadowOf(zKey).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitForPortTest();
        assertFalse(load.isEnabled() || send.isEnabled());
    }
}
