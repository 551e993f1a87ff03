/*
 * Drives the Z109REG-BP screen, opened with TestBench.open(1), under Robolectric and checks the
 * menu buttons, the four-page configuration wizard, reading from and writing to the instrument,
 * the file round trip and the live test. Every test starts with open or openReady, which clears
 * all USB devices and plugs one register file through TestBench.plug, so a test can switch
 * instrument mid-way by calling open again. toPage and toMenu press Next or back until the wanted
 * flipper child shows. Assertions read views by id and instrument registers through
 * TestBench.register. After each test, stopTest presses back on main page 2 and waits for the
 * ComunicationForZ109REG_BP threads to end.
 */
package it.seneca.easysetupapp.z109reg_bp;

import static it.seneca.easysetupapp.TestBench.choose;
import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.idle;
import static it.seneca.easysetupapp.TestBench.pos;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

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
public class Z109RegBPTest {
    /**
     * Register file of a matching instrument; tests that need another model or other dip switches
     * pass their own path to open.
     */
    private static final String REGS = "src/test/resources/instruments/z109reg_bp.properties";
    private Z109Reg_BP a;

    /**
     * Reassigns field a on every call, and the lambdas given to waitFor read the field each time
     * they run, so they always see the newest screen.
     */
    private void open(String regs) {
        // One cable at a time: the screen takes the port of any device in the list.
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            shadowOf(usb).removeUsbDevice(device);
        }
        TestBench.plug(regs);
        a = TestBench.open(1);
    }

    /**
     * Waits for butTest to turn enabled, which the first test ties to a matching model: with the
     * z109reg2 file it stays disabled together with load and send.
     */
    private void openReady() {
        open(REGS);
        TestBench.waitFor(() -> a.findViewById(R.id.butTest).isEnabled());
    }

    /**
     * Presses back until the main flipper shows the menu (child 0), idling after each press so the
     * flip is done before the next check; the loop has no exit other than reaching the menu.
     */
    private void toMenu() {
        while (displayed(a, R.id.main_flipView) != 0) {
            a.onBackPressed();
            idle();
        }
    }

    /** A test thread still running would stop the next test's one through the shared instance. */
    @After
    public void stopTest() throws InterruptedException {
        // Back is pressed only from main child 2, because on the menu or in the wizard it would
        // change screens instead; a null a means the test failed before open assigned it.
        if (a != null && displayed(a, R.id.main_flipView) == 2) {
            a.onBackPressed();
        }
        // The flag is set whether or not back was pressed, and only then does waitForThreadsOf
        // block on this model's communication threads.
        ModbusForZ109Reg_BP.getIstance().setStopTestConfig(true);
        TestBench.waitForThreadsOf(ComunicationForZ109REG_BP.class);
    }

    /**
     * Only moves forward: if the inner flipper already shows page or a later one, nothing is
     * clicked. Pages count from 0, and page 4 is the last.
     */
    private void toPage(int page) {
        while (displayed(a, R.id.mpv_viewFlipper) < page) {
            click(a, R.id.butNext);
        }
    }

    /**
     * The second open unplugs the first device, so the same screen now checks a z109reg2
     * instrument; waiting for butTest to turn disabled marks the end of that check before the
     * other two buttons are read.
     */
    @Test
    public void opensWithDocumentsAndDeviceButtonsOnlyForItsModel() {
        openReady();
        assertEquals("Z109REG-BP", a.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) a.findViewById(R.id.mcl_listDocs)).getChildCount() > 0);
        assertTrue(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() && a.findViewById(R.id.butSend).isEnabled());

        open("src/test/resources/instruments/z109reg2.properties");
        TestBench.waitFor(() -> !a.findViewById(R.id.butTest).isEnabled());
        assertFalse(a.findViewById(R.id.mcl_loadConfigFD).isEnabled() || a.findViewById(R.id.butSend).isEnabled());
    }

    /**
     * The wizard opens on page 0, and every default here is read after stepping to page 3.
     */
    @Test
    public void newConfigurationShowsTheDefaults() {
        openReady();
        click(a, R.id.mcl_newConfig);
        assertEquals(1, displayed(a, R.id.main_flipView));
        toPage(3);
        assertEquals("-10000", text(a, R.id.z109reg_bp_etStartScale));
        assertEquals("10000", text(a, R.id.z109reg_bp_etEndScale));
        assertEquals("10.00", text(a, R.id.z109reg_bp_etOutputEndScaleStart));
        assertEquals("10.00", text(a, R.id.z109reg_bp_etSecurityValue));
        assertEquals("0.00", text(a, R.id.z109reg_bp_etOutputStartScaleEnd));
        assertEquals(1, pos(a, R.id.z109reg_bp_spSupplyRejection));
        assertEquals(3, pos(a, R.id.z109reg_bp_spResolution));
        assertEquals("1000", text(a, R.id.z109reg_bp_etNTCR25));
    }

    /**
     * Three phases share one test: a normal read of REGS, the same read after silence(true) ending
     * in the errorRead toast, and two dip-switch files whose input type and scale come from the
     * switches.
     */
    @Test
    public void loadFromInstrumentShowsTheRegistersOrTheReadError() {
        openReady();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
        toPage(3);
        assertEquals("-100", text(a, R.id.z109reg_bp_etStartScale));
        assertEquals("1000", text(a, R.id.z109reg_bp_etEndScale));
        assertEquals("0.00", text(a, R.id.z109reg_bp_etOutputStartScaleStart));
        assertEquals("-0.25", text(a, R.id.z109reg_bp_etOutputStartScaleEnd));
        assertEquals("10.00", text(a, R.id.z109reg_bp_etOutputEndScaleStart));
        assertEquals("10.25", text(a, R.id.z109reg_bp_etOutputEndScaleEnd));
        assertEquals("5.00", text(a, R.id.z109reg_bp_etSecurityValue));
        assertEquals(0, pos(a, R.id.z109reg_bp_spOutputType));
        assertEquals(3, pos(a, R.id.z109reg_bp_spFilter));
        assertEquals(1, pos(a, R.id.z109reg_bp_spSupplyRejection));
        assertEquals(2, pos(a, R.id.z109reg_bp_spResolution));
        assertTrue(((CheckBox) a.findViewById(R.id.z109reg_bp_chRadix)).isChecked());
        // NTC R25 10000 Ohm and B 3435 are inside the instrument's limits
        assertEquals("10000", text(a, R.id.z109reg_bp_etNTCR25));
        assertEquals("3435", text(a, R.id.z109reg_bp_etNTCB));

        // With the instrument silenced, the same load button is expected to end in the errorRead
        // toast instead of on page 1.
        TestBench.silence(true);
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);

        // SW2 scale indexes 3 and 6 of the type K table; with the end index 0, the registers' scale
        String[] dips = {"z109reg_bp_dip", "z109reg_bp_dip_half"};
        String[] ends = {"1200.0", "1000.0"};
        // Each round calls open, which removes the previous device, so the two files are read one
        // after the other; only the expected end scale differs between them.
        for (int i = 0; i < 2; i++) {
            open("src/test/resources/instruments/" + dips[i] + ".properties");
            TestBench.waitFor(() -> a.findViewById(R.id.butTest).isEnabled());
            click(a, R.id.mcl_loadConfigFD);
            TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
            toPage(1);
            assertEquals(8, pos(a, R.id.z109reg_bp_spInputType));
            assertEquals("0.0", text(a, R.id.z109reg_bp_etStartScale));
            assertEquals(ends[i], text(a, R.id.z109reg_bp_etEndScale));
        }
    }

    /**
     * Steps to the last page and back, then types out-of-range values and checks that each field
     * clamps them.
     */
    @Test
    public void pagesStepAndFieldsKeepTheirLimits() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(4);
        assertFalse(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertEquals(3, displayed(a, R.id.mpv_viewFlipper));
        assertTrue(a.findViewById(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        click(a, R.id.butBack);
        // Two backs from page 3 leave page 1 showing, and 30000 typed as the start scale is held
        // at 20000.
        assertEquals("20000", typeWithFocus(a, R.id.z109reg_bp_etStartScale, "30000"));
        click(a, R.id.butNext);
        assertEquals("10.25", typeWithFocus(a, R.id.z109reg_bp_etOutputEndScaleEnd, "12"));
        // Output type 1 switches units to mA, so the security value now clamps at -20.500 rather
        // than at the volt limits.
        select(a, R.id.z109reg_bp_spOutputType, 1);
        assertEquals("mA", text(a, R.id.z109reg_bp_tvUM_SecurityValue));
        assertEquals("-20.500", typeWithFocus(a, R.id.z109reg_bp_etSecurityValue, "-30"));
        // Three backs go from page 2 to 1, from 1 to 0, and then out of the wizard to the main
        // menu.
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
    }

    /**
     * Only the start scale and one output value are typed, so the other registers checked come
     * from the defaults: 10000 in register 79 is the default end scale, and 1000 in register 91
     * equals the default NTC R25 shown by newConfigurationShowsTheDefaults.
     */
    @Test
    public void sendWritesThePagesOrShowsTheWriteError() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(1);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "-500");
        click(a, R.id.butNext);
        typeWithFocus(a, R.id.z109reg_bp_etOutputEndScaleStart, "5");
        toPage(4);
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        assertEquals(10000, TestBench.register(79));
        // -500 is written as a 16-bit two's complement word: 65536 - 500 = 65036.
        assertEquals(65536 - 500, TestBench.register(80));
        assertEquals(6000, TestBench.register(81));
        assertEquals(4000, TestBench.register(82));
        assertEquals(8000, TestBench.register(85));
        assertEquals(0x0001, TestBench.register(86));
        assertEquals(0x2C08, TestBench.register(87));
        assertEquals(1000, TestBench.register(91));

        // Silenced, a second send of the same pages is expected to end in the errorWrite toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    @Test
    public void saveThenLoadBackAndShare() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(1);
        select(a, R.id.z109reg_bp_spInputType, 4);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "-150");
        ((EditText) a.findViewById(R.id.et_note)).setText("=");
        toPage(4);
        TestBench.saveAs(a, "plant");
        assertEquals(a.getString(R.string.save_success), toast());
        // The file lands in the folder initFolders returns for the model name, named after the
        // saveAs argument plus the .z109regbp extension; the share dialog later lists the same
        // name.
        File saved = new File(ReadAndWriteFiles.initFolders(a, "Z109REG-BP"), "plant.z109regbp");
        assertTrue(saved.exists());

        // Passing through a new configuration puts the defaults back on the pages, so the values
        // checked after loading are read back from the file.
        toMenu();
        click(a, R.id.mcl_newConfig);
        toMenu();
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(4, pos(a, R.id.z109reg_bp_spInputType));
        // -150 comes back as -150.0, because for input type 4 the start scale shows one decimal.
        assertEquals("-150.0", text(a, R.id.z109reg_bp_etStartScale));
        assertEquals("=", text(a, R.id.et_note));

        click(a, R.id.mcl_shareConfigFF);
        assertEquals("plant.z109regbp", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
    }

    /**
     * Values with decimals are sent, then read back both from the instrument and from the saved
     * file, and each path must send the same nine registers 79..87. Traced: end 99.9 is sent as
     * 999 in tenths, start -25.5 as -255, that is 65536 - 255 = 0xFF01, and 3.125 mA as 4625 =
     * 4000 + 3.125 × 200, the same 200 counts per mA that the manual-output test writes.
     */
    @Test
    public void loadShowsTheDecimalsOfTheLoadedTypesAndSendWritesThemBack() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(1);
        select(a, R.id.z109reg_bp_spInputType, 4);
        typeWithFocus(a, R.id.z109reg_bp_etStartScale, "-25.5");
        typeWithFocus(a, R.id.z109reg_bp_etEndScale, "99.9");
        click(a, R.id.butNext);
        select(a, R.id.z109reg_bp_spOutputType, 1);
        typeWithFocus(a, R.id.z109reg_bp_etOutputStartScaleEnd, "3.125");
        toPage(4);
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        int[] sent = TestBench.registers(79, 9);
        assertArrayEquals(new int[]{999, 0xFF01, 4625}, new int[]{sent[0], sent[1], sent[5]});
        TestBench.saveAs(a, "tenths");

        for (int load : new int[]{R.id.mcl_loadConfigFD, R.id.mcl_loadConfigFF}) {
            a = TestBench.open(1); // a fresh screen, the same instrument on the cable
            click(a, load);
            if (load == R.id.mcl_loadConfigFF)
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            TestBench.waitFor(() -> displayed(a, R.id.main_flipView) == 1);
            toPage(1);
            assertEquals("-25.5", text(a, R.id.z109reg_bp_etStartScale));
            assertEquals("99.9", text(a, R.id.z109reg_bp_etEndScale));
            toPage(2);
            assertEquals("3.125", text(a, R.id.z109reg_bp_etOutputStartScaleEnd));
            // This value was never typed: the 10.00 default shows as 10.000 once output type 1,
            // mA, is loaded.
            assertEquals("10.000", text(a, R.id.z109reg_bp_etOutputEndScaleStart));
            toPage(4);
            // Clears the recorded toasts; otherwise the success toast of the earlier send would
            // already be present when waitToast looks.
            ShadowToast.reset();
            click(a, R.id.butSend);
            waitToast(a, R.string.success);
            // Both reloads must reproduce the registers of the first send, so a lost decimal would
            // change sent[0], sent[1] or sent[5].
            assertArrayEquals(sent, TestBench.registers(79, 9));
        }
    }

    /**
     * Output type 1 (mA) is sent to the instrument first, so the live test reads mA back; the wait
     * on the output type label confirms it.
     */
    @Test
    public void manualOutputInMilliampsReachesTwentyAndAHalf() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(2);
        select(a, R.id.z109reg_bp_spOutputType, 1);
        toPage(4);
        click(a, R.id.butSend);
        waitToast(a, R.string.success);
        toMenu();
        click(a, R.id.butTest);
        TestBench.waitFor(() -> text(a, R.id.z109reg_bp_TC_tvOutputType).equals("mA"));
        click(a, R.id.z109reg_bp_TC_btAutomatic);
        // choose(1) picks the second dialog entry, which
        // liveTestShowsReadingsAndDrivesTheManualOutput shows turns the button into Manual.
        choose(1);
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("15.000");
        // 15 mA maps to register 11 as 4000 + 15 × 200 = 7000.
        TestBench.waitFor(() -> TestBench.register(11) == 4000 + 15 * 200);
        assertEquals("15.000", text(a, R.id.z109reg_bp_TC_etOutput));
        TextView measure = a.findViewById(R.id.z109reg_bp_TC_tvScaledMeasure);
        measure.setText("");
        TestBench.waitFor(() -> measure.length() > 0); // the next reading: that update is done
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("25");
        // 25 is above the mA range and is cut to 20.500 at once; the register then reaches 4000 +
        // 20.5 × 200 = 8100.
        assertEquals("20.500", text(a, R.id.z109reg_bp_TC_etOutput));
        TestBench.waitFor(() -> TestBench.register(11) == 4000 + 4100);
    }

    /**
     * Each selection on page 1 changes the visible rows and the limits that typed values are
     * clamped to, with no Next needed in between.
     */
    @Test
    public void inputTypeDecidesRowsUnitsAndLimits() {
        openReady();
        click(a, R.id.mcl_newConfig);
        toPage(1);
        select(a, R.id.z109reg_bp_spInputType, 4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_measureType_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.z109reg_bp_chRadix).getVisibility());
        assertEquals("°C", text(a, R.id.z109reg_bp_tvUM_startScale));
        assertEquals("600.0", typeWithFocus(a, R.id.z109reg_bp_etEndScale, "5000"));

        select(a, R.id.z109reg_bp_spInputType, 18);
        assertEquals(View.GONE, a.findViewById(R.id.z109reg_bp_measureType_ll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_ntc_ll).getVisibility());
        assertEquals("25000", typeWithFocus(a, R.id.z109reg_bp_etNTCR25, "30000"));

        select(a, R.id.z109reg_bp_spInputType, 2);
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_chRadix).getVisibility());
        assertEquals("uA", text(a, R.id.z109reg_bp_tvUM_endScale));
    }

    @Test
    public void liveTestShowsReadingsAndDrivesTheManualOutput() {
        openReady();
        // The returned title shows the screen is still the model's own after the cable leaves; the
        // real Test click that follows shows the readings held in REGS.
        assertEquals("Z109REG-BP", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(a, R.id.butTest);
        TestBench.waitFor(() -> text(a, R.id.z109reg_bp_TC_tvScaledMeasure).length() > 0);
        assertEquals("250 mV", text(a, R.id.z109reg_bp_TC_tvScaledMeasure));
        assertEquals("Voltage (mV)", text(a, R.id.z109reg_bp_TC_tvInputType));
        assertEquals("V", text(a, R.id.z109reg_bp_TC_tvOutputType));
        assertEquals("5.000", text(a, R.id.z109reg_bp_TC_etOutput));
        assertEquals(View.VISIBLE, a.findViewById(R.id.z109reg_bp_alarm).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.z109reg_bp_alarm_overflow).getVisibility());
        assertArrayEquals(new boolean[]{true, false, true, false},
                ((DipSwitchesView) a.findViewById(R.id.z109reg_bp_TC_sw1)).getDipPosition());
        ProgressBar bar = a.findViewById(R.id.tc_progressBar);
        TestBench.waitFor(() -> bar.getProgress() > 0);

        click(a, R.id.z109reg_bp_TC_btAutomatic);
        choose(1);
        assertEquals("Manual", text(a, R.id.z109reg_bp_TC_btAutomatic));
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("3");
        // In volts the step is 400 counts per V: 3 V gives 4000 + 3 × 400 = 5200 in register 11,
        // twice the per-unit step used for mA.
        TestBench.waitFor(() -> TestBench.register(11) == 4000 + 3 * 400);
        // Bit 0x4000 of register 2 is expected to be set once manual output is active.
        assertTrue((TestBench.register(2) & 0x4000) != 0);
        ((EditText) a.findViewById(R.id.z109reg_bp_TC_etOutput)).setText("12");
        // 12 is beyond the volt range and is shown cut to 10.250, the same top as the 10.25 wizard
        // limit.
        assertEquals("10.250", text(a, R.id.z109reg_bp_TC_etOutput));

        a.onBackPressed();
        assertEquals(0, displayed(a, R.id.main_flipView));
        assertEquals("Z109REG-BP", a.getSupportActionBar().getTitle().toString());
    }
}
