/*
 * Robolectric tests of the configuration screen for four instrument models. Each model is opened
 * by its TestBench id against a simulated instrument loaded from a properties file. Through the
 * TestBench helpers the tests cover a new configuration's defaults, loading from the instrument,
 * sending to it, saving to and loading from a file, sharing, and the live test. Sent values are
 * checked in the holding registers that TestBench.register and registers read back. Every test
 * calls open first, which waits until the port check enables Test. The field a holds the screen
 * under test, and the teardown uses it to leave the live test and stop the communication thread
 * that runs through ModbusForZ109Reg2's shared instance.
 */
package it.seneca.easysetupapp.z109reg2;

import static it.seneca.easysetupapp.TestBench.choose;
import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.idle;
import static it.seneca.easysetupapp.TestBench.select;
import static it.seneca.easysetupapp.TestBench.text;
import static it.seneca.easysetupapp.TestBench.toast;
import static it.seneca.easysetupapp.TestBench.typeWithFocus;
import static it.seneca.easysetupapp.TestBench.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import it.seneca.easysetupapp.DipSwitchesView;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;

@RunWith(RobolectricTestRunner.class)
public class Z109REG2Test {
    private static final String DIR = "src/test/resources/instruments/";
    /**
     * Ids passed to TestBench.open; the model test shows they open the screens titled Z109REG2-1,
     * Z109UI2-1, Z109PT2-1 and Z109TC2-1 in that order.
     */
    private static final int REG2 = 5, UI2 = 6, PT2 = 7, TC2 = 8;
    /**
     * Reassigned by every open and by direct TestBench.open calls inside a test, so helpers always
     * act on the latest screen.
     */
    private Z109REG2 a;

    /**
     * Returns only once Test is enabled, which the first test shows happens only when the device
     * on the cable is the screen's own model; clicks made before that would hit disabled buttons.
     */
    private void open(int id, String regs) {
        // One cable at a time: the screen takes the port of any device in the list.
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(device);
        }
        TestBench.plug(DIR + regs + ".properties");
        a = TestBench.open(id);
        TestBench.waitFor(() -> a.findViewById(R.id.butTest).isEnabled());
    }

    /** A test thread still running would stop the next test's one through the shared instance. */
    @After
    public void stopTest() throws InterruptedException {
        // Page 2 of the main flipper is left with back first, and only then are the stop flag set
        // and the ComunicationForZ109REG2 threads awaited.
        if (a != null && displayed(a, R.id.main_flipView) == 2) {
            a.onBackPressed();
        }
        ModbusForZ109Reg2.getIstance().setStopTestConfig(true);
        TestBench.waitForThreadsOf(ComunicationForZ109REG2.class);
    }

    /**
     * Compares by value, so text such as 1000 and 1000.0 give the same number; an empty field
     * throws NumberFormatException and fails the test.
     */
    private float number(int id) {
        return Float.parseFloat(text(a, id));
    }

    private Spinner spinner(int id) {
        return a.findViewById(id);
    }

    /**
     * Stops as soon as Next is disabled; on REG2 that takes five clicks, as the page test shows.
     */
    private void toLastPage() {
        while (a.findViewById(R.id.butNext).isEnabled()) {
            click(a, R.id.butNext);
        }
    }

    /**
     * Two positions are read; the model test expects true,false for output type 0 and false,true
     * for output type 1.
     */
    private boolean[] sw3() {
        return ((DipSwitchesView) a.findViewById(R.id.z109reg2_dipSwitchesView3)).getDipPosition();
    }

    @Test
    public void opensWithDocumentsAndDeviceButtonsOnlyForItsModel() {
        open(REG2, "z109reg2");
        assertEquals("Z109REG2-1", a.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) a.findViewById(R.id.mcl_listDocs)).getChildCount() > 0);
        assertTrue(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() && a.findViewById(R.id.butSend).isEnabled());

        // The device on the cable is swapped for a PT2 on a fresh REG2 screen, so this time the
        // wait is for Test to become disabled.
        TestBench.plug(DIR + "z109pt2.properties");
        a = TestBench.open(REG2);
        TestBench.waitFor(() -> !a.findViewById(R.id.butTest).isEnabled());
        assertFalse(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() || a.findViewById(R.id.butSend).isEnabled());
    }

    @Test
    public void newConfigurationShowsTheDefaults() {
        open(REG2, "z109reg2");
        click(a, R.id.mcl_newConfig);
        // Main flipper page 1 is the configuration pages and page 0 the start screen.
        assertEquals(1, displayed(a, R.id.main_flipView));
        toLastPage();
        assertEquals(-20000f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(20000f, number(R.id.z109reg_bp_etEndScale), 0);
        assertEquals("10.00", text(a, R.id.z109reg_bp_etOutputEndScaleStart));
        assertEquals("0.00", text(a, R.id.z109reg_bp_etSecurityValue));
        assertEquals(1, spinner(R.id.z109reg2_spFaultAction).getSelectedItemPosition());
        assertEquals("1000", text(a, R.id.z109reg_bp_etNTCB));
    }

    @Test
    public void loadOnAFreshScreenKeepsTheInstrumentsScaleAfterANewConfigurationToo() {
        open(REG2, "z109reg2");
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "-500");
        typeWithFocus(a, R.id.z109reg_bp_etEndScale, "1500");
        toLastPage();
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        // Nine registers from 79, recorded after the first send; each later send must write
        // exactly the same values.
        int[] sent = TestBench.registers(79, 9);

        // With newFirst false the load runs on an untouched screen. With true, a new configuration
        // is opened and left first, so the load must not keep its -20000 to 20000 default scale.
        for (boolean newFirst : new boolean[]{false, true}) {
            a = TestBench.open(REG2); // a fresh screen, the same instrument on the cable
            if (newFirst) {
                click(a, R.id.mcl_newConfig);
                a.onBackPressed();
                // Runs the main looper's pending work so the back press has taken effect before
                // the next click.
                idle();
            }
            click(a, R.id.mcl_loadConfigFD);
            TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
            click(a, R.id.butNext);
            assertEquals(-500f, number(R.id.z109reg_bp_etStartScale), 0);
            assertEquals(1500f, number(R.id.z109reg_bp_etEndScale), 0);
            toLastPage();
            // Clears the first send's success toast so the wait below can only match the toast of
            // this send.
            ShadowToast.reset();
            click(a, R.id.butSend);
            waitToast(a, R.string.success);
            assertArrayEquals(sent, TestBench.registers(79, 9));
        }
    }

    @Test
    public void newConfigurationOnPt2AndTc2StartsFromTheirFirstInputType() {
        open(PT2, "z109pt2");
        // The second pass checks that leaving the pages with three backs and starting again still
        // selects input type 0 with its -50 to 200 °C scale.
        for (int i = 0; i < 2; i++) {
            click(a, R.id.mcl_newConfig);
            click(a, R.id.butNext);
            click(a, R.id.butNext);
            assertEquals(0, spinner(R.id.z109reg_bp_spInputType).getSelectedItemPosition());
            assertEquals("°C", text(a, R.id.z109reg_bp_tvUM_startScale));
            assertEquals(-50f, number(R.id.z109reg_bp_etStartScale), 0);
            assertEquals(200f, number(R.id.z109reg_bp_etEndScale), 0);
            a.onBackPressed();
            a.onBackPressed();
            a.onBackPressed();
        }
        open(TC2, "z109tc2");
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        assertEquals(-200f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(1000f, number(R.id.z109reg_bp_etEndScale), 0);
    }

    @Test
    public void loadFromInstrumentShowsTheRegistersOrTheReadError() {
        open(REG2, "z109reg2");
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
        toLastPage();
        // Expected values are the registers of z109reg2.properties, as the screen shows them after
        // reading.
        assertEquals(0f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals(1000f, number(R.id.z109reg_bp_etEndScale), 0);
        assertEquals("250", text(a, R.id.z109reg2_etAlarmValue));
        assertEquals("50", text(a, R.id.z109reg2_etReturnValue));
        assertEquals("5", text(a, R.id.z109reg2_etAlarmTime));
        assertEquals("3", text(a, R.id.z109reg2_etReturnTime));
        assertEquals(1, spinner(R.id.z109reg2_spAlarmType1).getSelectedItemPosition());
        assertEquals(0, spinner(R.id.z109reg2_spAlarmType2).getSelectedItemPosition());
        assertEquals(10.5f, number(R.id.z109reg_bp_etOutputEndScaleEnd), 0);
        assertEquals(5f, number(R.id.z109reg_bp_etSecurityValue), 0);
        assertEquals(2, spinner(R.id.z109reg_bp_spFilter).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.z109reg_bp_spSupplyRejection).getSelectedItemPosition());
        assertEquals(1, spinner(R.id.z109reg_bp_spResolution).getSelectedItemPosition());
        assertTrue(((CheckBox) a.findViewById(R.id.z109reg_bp_chRadix)).isChecked());
        assertEquals("10000", text(a, R.id.z109reg_bp_etNTCR25));
        assertEquals("3435", text(a, R.id.z109reg_bp_etNTCB));

        // The simulated instrument stops answering, so a further load ends with the read error
        // toast.
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);

        // SW2 scale indexes 3 and 6 of the type K table; with the end index 0, the registers' scale
        String[] dips = {"z109reg2_dip", "z109reg2_dip_half"};
        float[] ends = {1200f, 1000f};
        // Each file is opened on a fresh screen; both load input type position 8 with a start of
        // 0, and only the end differs, 1200 or 1000.
        for (int i = 0; i < 2; i++) {
            open(REG2, dips[i]);
            click(a, R.id.mcl_loadConfigFD);
            TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
            click(a, R.id.butNext);
            assertEquals(8, spinner(R.id.z109reg_bp_spInputType).getSelectedItemPosition());
            assertEquals(0f, number(R.id.z109reg_bp_etStartScale), 0);
            assertEquals(ends[i], number(R.id.z109reg_bp_etEndScale), 0);
        }
    }

    @Test
    public void currentInputOfUi2LoadsAsCurrent() {
        open(UI2, "z109ui2");
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
        click(a, R.id.butNext);
        // The selected item is compared as its label, and the start scale is in microamperes.
        assertEquals("Current (uA)", spinner(R.id.z109reg_bp_spInputType).getSelectedItem());
        assertEquals("uA", text(a, R.id.z109reg_bp_tvUM_startScale));
        assertEquals(4000f, number(R.id.z109reg_bp_etStartScale), 0);
    }

    @Test
    public void pagesStepWithTheAlarmPageOnlyOnReg2() {
        open(REG2, "z109reg2");
        click(a, R.id.mcl_newConfig);
        // On REG2 the flipper steps through pages 1 to 5 one at a time, and Back from the last
        // page enables Next again.
        for (int page = 1; page <= 5; page++) {
            click(a, R.id.butNext);
            assertEquals(page, displayed(a, R.id.mpv_viewFlipper));
        }
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertTrue(a.findViewById(R.id.butNext).isEnabled());

        open(TC2, "z109tc2");
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        click(a, R.id.butNext);
        click(a, R.id.butNext);
        // On TC2 three Nexts land on page 4 and Back returns to 2, so page 3 is skipped in both
        // directions.
        assertEquals(4, displayed(a, R.id.mpv_viewFlipper));
        click(a, R.id.butBack);
        assertEquals(2, displayed(a, R.id.mpv_viewFlipper));
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    @Test
    public void eachModelHasItsInputTypesLimitsAndSw3() {
        int[] ids = {REG2, UI2, PT2, TC2};
        String[] regs = {"z109reg2", "z109ui2", "z109pt2", "z109tc2"};
        String[] names = {"Z109REG2-1", "Z109UI2-1", "Z109PT2-1", "Z109TC2-1"};
        // Per model: the number of input types, and the text the end scale keeps after 99999 is
        // typed with input type 1 selected. For example, PT2 clamps it to 600.0.
        int[] counts = {19, 2, 4, 8};
        String[] clamped = {"20000", "20000", "600.0", "1300.0"};
        for (int m = 0; m < 4; m++) {
            open(ids[m], regs[m]);
            assertEquals(names[m], a.getSupportActionBar().getTitle().toString());
            click(a, R.id.mcl_newConfig);
            click(a, R.id.butNext);
            assertEquals(counts[m], spinner(R.id.z109reg_bp_spInputType).getCount());
            select(a, R.id.z109reg_bp_spInputType, 1);
            assertEquals(clamped[m], typeWithFocus(a, R.id.z109reg_bp_etEndScale, "99999"));
            click(a, R.id.butNext);
            // SW3 is shown on every model and starts at true,false.
            assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg2_dip_switch_sw3_ll).getVisibility());
            assertArrayEquals(new boolean[]{true, false}, sw3());
        }
        // After the loop a is the TC2 screen; output type 1 switches SW3 and the unit to mA. It
        // clamps 30 to 21.000 for the output end and to 20.000 for the security value.
        select(a, R.id.z109reg_bp_spOutputType, 1);
        assertArrayEquals(new boolean[]{false, true}, sw3());
        assertEquals("mA", text(a, R.id.z109reg_bp_tvUM_OutputEndScaleEnd));
        assertEquals("21.000", typeWithFocus(a, R.id.z109reg_bp_etOutputEndScaleEnd, "30"));
        assertEquals("20.000", typeWithFocus(a, R.id.z109reg_bp_etSecurityValue, "30"));
    }

    @Test
    public void sendWritesThePagesOrShowsTheWriteError() {
        open(REG2, "z109reg2");
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        click(a, R.id.butNext);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "0");
        typeWithFocus(a, R.id.z109reg_bp_etEndScale, "1000");
        click(a, R.id.butNext);
        typeWithFocus(a, R.id.z109reg_bp_etOutputEndScaleStart, "5");
        click(a, R.id.butNext);
        typeWithFocus(a, R.id.z109reg2_etAlarmValue, "250");
        typeWithFocus(a, R.id.z109reg2_etAlarmTime, "4");
        toLastPage();
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        // Register 81 holds 4000 for the 5 typed as output start, 5 × 800, the same factor the
        // live test expects for 21 mA in register 11.
        assertEquals(1000, TestBench.register(79));
        assertEquals(0, TestBench.register(80));
        assertEquals(4000, TestBench.register(81));
        assertEquals(0x0001, TestBench.register(86));
        assertEquals(0x0010, TestBench.register(87));
        // 2500 is the alarm value 250 typed above times ten.
        assertEquals(2500, TestBench.register(88));
        assertEquals(0x0400, TestBench.register(90));
        assertEquals(1, TestBench.register(2));

        // With the instrument silent, the same send must end with the write error toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    @Test
    public void saveThenLoadBackAndShare() {
        open(PT2, "z109pt2");
        click(a, R.id.mcl_newConfig);
        click(a, R.id.butNext);
        select(a, R.id.z109reg_bp_spInputType, 1);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "-150");
        click(a, R.id.butNext);
        select(a, R.id.z109reg_bp_spOutputType, 1);
        ((EditText) a.findViewById(R.id.et_note)).setText("k=2");
        toLastPage();
        TestBench.saveAs(a, "plant");
        assertEquals(a.getString(R.string.save_success), toast());
        // The file is written to the folder ReadAndWriteFiles.initFolders gives for the model
        // name, with the model's extension added to the typed name.
        assertTrue(new File(ReadAndWriteFiles.initFolders(a, "Z109PT2-1"), "plant.z109pt2").exists());

        // A fresh screen, so the values checked below can only come from the saved file; item 0 of
        // the file dialog is plant.
        open(PT2, "z109pt2");
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(1, spinner(R.id.z109reg_bp_spInputType).getSelectedItemPosition());
        assertEquals(-150f, number(R.id.z109reg_bp_etStartScale), 0);
        assertEquals("k=2", text(a, R.id.et_note));
        click(a, R.id.butNext);
        assertEquals(1, spinner(R.id.z109reg_bp_spOutputType).getSelectedItemPosition());
        // Output type 1 comes back with 20 as its end value, the default of the mA output.
        assertEquals(20f, number(R.id.z109reg_bp_etOutputEndScaleEnd), 0);

        click(a, R.id.mcl_shareConfigFF);
        assertEquals("plant.z109pt2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    @Test
    public void liveTestShowsReadingsAndTheOutputUnitSpinnerSetsTheManualRange() {
        open(PT2, "z109pt2");
        // Returns the title, which is still the model name after the cable comes out during the
        // tap.
        assertEquals("Z109PT2-1", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(a, R.id.butTest);
        // Readings come from the communication thread, so the test waits until the scaled measure
        // has text before comparing.
        TestBench.waitFor(() -> text(a, R.id.z109reg_bp_TC_tvScaledMeasure).length() > 0);
        assertEquals("23.0 °C", text(a, R.id.z109reg_bp_TC_tvScaledMeasure));
        assertEquals("Pt100", text(a, R.id.z109reg_bp_TC_tvInputType));
        assertEquals("5.000", text(a, R.id.z109reg_bp_TC_etOutput));
        assertEquals(View.GONE, a.findViewById(R.id.z109reg_bp_TC_tvOutputType).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg2_TC_spOutputType).getVisibility());

        // The first choice sets the output type to item 1 and the second switches the automatic
        // button. The relay section then becomes visible and the output field takes manual values.
        click(a, R.id.z109reg2_TC_spOutputType);
        choose(1);
        click(a, R.id.z109reg_bp_TC_btAutomatic);
        choose(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_TC_relay_ll).getVisibility());
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("30");
        idle();
        assertEquals("21.000", text(a, R.id.z109reg_bp_TC_etOutput));
        TestBench.waitFor(() -> TestBench.register(11) == 21 * 800);

        // Back leaves the live test for main page 0, and the title is the model name again.
        a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
        assertEquals("Z109PT2-1", a.getSupportActionBar().getTitle().toString());
    }
}
