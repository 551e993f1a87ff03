/*
 * Drives the Z-SG configuration screen under Robolectric. Each test plugs a register file into the
 * instrument on the cable, opens the activity, and works the main menu, the wizard pages and the
 * live test through clicks, typed text and spinner selections. It then checks texts, visibilities,
 * toasts and the registers the instrument holds. The helpers v, click, type and select wrap view
 * access, and click idles the main looper so that posted work has run before the next assert.
 * waitLong and waitToast poll for the results of background jobs. TestBench.silence(true) makes
 * reads and writes fail, and some tests write another register file into target and reopen the
 * activity.
 */
package it.seneca.easysetupapp.z_sg_mu;

import static android.os.Looper.getMainLooper;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.mainChild;
import static it.seneca.easysetupapp.TestBench.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import it.seneca.easysetupapp.DipSwitchesView;
import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;
import it.seneca.easysetupapp.filexplorer.ReadAndWriteFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ZSgMuTest {
    /**
     * Register values the instrument starts with; each test passes this path to TestBench.plug
     * before opening the activity.
     */
    private static final String REGS = "src/test/resources/instruments/z_sg_mu.properties";
    /**
     * Activity under test; it is replaced when a test reopens with another register file.
     */
    private Z_SG_MU a;

    @Before
    public void open() {
        TestBench.plug(REGS);
        a = TestBench.open(11);
    }

    @After
    public void stop() {
        // Raises the stop flag on the shared Modbus singleton, so any polling a test left running
        // is told to stop before the next test opens its activity.
        ModbusForZ_SG_MU.getIstance().setStopTestConfig(true);
    }

    /**
     * The generic return lets callers assign straight to EditText, Spinner or DipSwitchesView
     * without a cast; a wrong type fails with ClassCastException at the assignment.
     */
    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    /**
     * Clicks the requested number of times, then idles the main looper once, so runnables posted
     * by all the clicks run before the caller asserts; with times 0 it only idles.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++)
            v(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * After setText, the Done editor action runs the field's action handling as a user's keyboard
     * would; setText alone does not send that action.
     */
    private void type(int id, String s) {
        EditText et = v(id);
        et.setText(s);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * This does not idle the looper, so callers that need a listener's effect follow it with
     * TestBench.waitFor.
     */
    private void select(int id, int position) {
        ((Spinner) v(id)).setSelection(position);
    }

    /** Waits up to 15 s: a job with no reply makes 3 x 3 tries of 0.8 s. */
    private static void waitLong(BooleanSupplier condition) {
        // Makes three attempts at TestBench.waitFor: the AssertionError from attempts 0 and 1 is
        // swallowed and the wait starts again, and the one from attempt 2 is rethrown with the
        // last timeout's message.
        for (int i = 0; ; i++) {
            try {
                TestBench.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2)
                    throw e;
            }
        }
    }

    private void waitToast(int res) {
        // equals is called on the resource string, so a null latest toast (none shown yet) yields
        // false instead of throwing.
        waitLong(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void loadFromInstrument() {
        click(R.id.mcl_loadConfigFD, 1);
        // The wizard is open at main child 1, and the sample count reads 50 from REGS, before any
        // test reads the loaded fields.
        waitLong(() -> mainChild(a) == 1 && text(a, R.id.zsgmu_etNumSample).equals("50"));
    }

    @Test
    public void openShowsNameDocumentsAndEnablesOnlyWithThisModel() throws Exception {
        assertEquals("Z-SG", a.getSupportActionBar().getTitle().toString());
        assertTrue(((LinearLayout) v(R.id.mcl_listDocs)).getChildCount() > 0);
        // Before the reopen, all four buttons must be enabled with REGS; afterwards, none may be.
        int[] ids = {R.id.mcl_loadConfigFD, R.id.butSend, R.id.butTest, R.id.butSend2};
        assertTrue(Arrays.stream(ids).allMatch(id -> v(id).isEnabled()));

        // The register file holds only register 0 (the machine ID) with a different value, so the
        // reopened activity meets another model.
        try (FileWriter w = new FileWriter("target/zsg-other-model.properties")) {
            w.write("0=0x10\n");
        }
        TestBench.plug("target/zsg-other-model.properties");
        a = TestBench.open(11);
        // Waits instead of asserting at once, because the buttons may change after the activity
        // has opened.
        TestBench.waitFor(() -> Arrays.stream(ids).noneMatch(id -> v(id).isEnabled()));
    }

    @Test
    public void newConfigurationShowsDefaults() {
        click(R.id.mcl_newConfig, 1);
        // Main child 1 is the wizard; 0 is the main menu, as the later tests show.
        assertEquals(1, mainChild(a));
        assertEquals("2.00000", text(a, R.id.zsgmu_etCellSensibility));
        assertEquals("10000.00", text(a, R.id.zsgmu_etStandardWeight));
        assertEquals("5000.00", text(a, R.id.zsgmu_etThreshold));
        assertEquals("100", text(a, R.id.zsgmu_etNumSample));
        assertEquals("30000", text(a, R.id.zsgmu_etResolution));
        // Spinner defaults are checked by position, not by label, so they do not depend on the
        // locale's strings.
        assertEquals(3, ((Spinner) v(R.id.zsgmu_spOutputType)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) v(R.id.zsgmu_spADCSpeed)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) v(R.id.zsgmu_spModbusNewBaud)).getSelectedItemPosition());
    }

    @Test
    public void loadFromInstrumentShowsDecodedRegistersOrReadError() {
        loadFromInstrument();
        assertEquals("2.50000", text(a, R.id.zsgmu_etCellSensibility));
        assertEquals("500.00", text(a, R.id.zsgmu_etCellFullScale));
        assertEquals("200.00", text(a, R.id.zsgmu_etStandardWeight));
        assertEquals("400.00", text(a, R.id.zsgmu_etNetWeightMaxOut));
        assertEquals("-50.00", text(a, R.id.zsgmu_etNetWeightMinOut));
        assertEquals("150.00", text(a, R.id.zsgmu_etThreshold));
        assertEquals("0.50", text(a, R.id.zsgmu_etDeltaWeight));
        assertEquals("10", text(a, R.id.zsgmu_etDeltaTime));
        assertEquals("20000", text(a, R.id.zsgmu_etResolution));
        assertEquals("5", text(a, R.id.zsgmu_etModbusNewAddress));
        assertEquals("10", text(a, R.id.zsgmu_etModbusResponseDelay));
        // Order matters: the positions string below pairs with these spinners by index, so a
        // spinner added here needs its position at the same index.
        int[] spinners = {R.id.zsgmu_spMode, R.id.zsgmu_spOutputType, R.id.zsgmu_spInOutModeSelect,
                R.id.zsgmu_spDigitalOutMode, R.id.zsgmu_spNcNoOutMode, R.id.zsgmu_spADCSpeed,
                R.id.zsgmu_spMeasureResolution, R.id.zsgmu_spModbusConfiguration,
                R.id.zsgmu_spModbusNewBaud, R.id.zsgmu_spModbusParity, R.id.zsgmu_spADCPolar};
        int[] positions = new int[spinners.length];
        for (int i = 0; i < spinners.length; i++)
            positions[i] = ((Spinner) v(spinners[i])).getSelectedItemPosition();
        // Comparing one joined string gives a failure message with every position, not just the
        // first one that differs.
        assertEquals("[1, 2, 0, 1, 1, 4, 1, 1, 1, 2, 0]", Arrays.toString(positions));

        // Returns to the main menu so the failing load starts from the same button as the first.
        click(R.id.butBack, 1);
        // A silent instrument answers nothing, so the read times out and the error toast comes
        // only after retries; waitToast uses waitLong for that reason.
        TestBench.silence(true);
        click(R.id.mcl_loadConfigFD, 1);
        waitToast(R.string.errorRead);
    }

    @Test
    public void pagesStepAndFieldsKeepTheirLimits() {
        click(R.id.mcl_newConfig, 1);
        // Each typed value tests one rule, checked after leaving the wizard: 500 samples falls
        // back to 100, 1500 resolution is kept, "0,5" becomes 1.00, -12.345 is rounded to -12.35,
        // and "abc" becomes 0.00000.
        type(R.id.zsgmu_etNumSample, "500");
        type(R.id.zsgmu_etResolution, "1500");
        type(R.id.zsgmu_etCellFullScale, "0,5");
        type(R.id.zsgmu_etNetWeightMinOut, "-12.345");
        type(R.id.zsgmu_etCellSensibility, "abc");
        // Seven Next clicks move from page 0 to page 7, the last, where Next is disabled; one Back
        // enables it again.
        click(R.id.butNext, 7);
        assertEquals(7, displayed(a, R.id.mpv_viewFlipper));
        assertFalse(v(R.id.butNext).isEnabled());
        click(R.id.butBack, 1);
        assertTrue(v(R.id.butNext).isEnabled());
        // Six more Back clicks reach page 0, and a further Back leaves the wizard for the main
        // menu.
        click(R.id.butBack, 6);
        assertEquals(0, displayed(a, R.id.mpv_viewFlipper));
        click(R.id.butBack, 1);
        assertEquals(0, mainChild(a));

        assertEquals("100", text(a, R.id.zsgmu_etNumSample));
        assertEquals("1500", text(a, R.id.zsgmu_etResolution));
        assertEquals("1.00", text(a, R.id.zsgmu_etCellFullScale));
        assertEquals("-12.35", text(a, R.id.zsgmu_etNetWeightMinOut));
        assertEquals("0.00000", text(a, R.id.zsgmu_etCellSensibility));
    }

    @Test
    public void sendWritesThePagesOrShowsWriteError() {
        click(R.id.mcl_newConfig, 1);
        type(R.id.zsgmu_etNumSample, "42");
        type(R.id.zsgmu_etCellSensibility, "2.5");
        select(R.id.zsgmu_spDigitalOutMode, 1); // 0x3B: NC/NA 0 in bit 7, digital mode 1 in the low bits
        click(R.id.butNext, 7);
        click(R.id.butSend, 1);
        waitToast(R.string.success);
        // Registers pair by index with the expected values below; for example, 0x3D is expected to
        // hold the typed sample count, 42.
        int[] regs = {0x03, 0x04, 0x05, 0x2C, 0x2E, 0x2F, 0x3A, 0x3B, 0x3C, 0x3D, 0x44};
        int[] got = new int[regs.length];
        for (int i = 0; i < regs.length; i++)
            got[i] = TestBench.register(regs[i]);
        // Expected words after the wizard's defaults plus the three edits above.
        assertArrayEqualsHex(new int[]{0, 0x0100, 0x0300, 0x4020, 0x461C, 0x4000, 1, 0x1E01, 0x52, 42, 0xABAC}, got);

        // With the instrument silent, the same Send must end in the write error toast instead of
        // success.
        TestBench.silence(true);
        click(R.id.butSend, 1);
        waitToast(R.string.errorWrite);
    }

    /**
     * Prints both arrays in hex, separated by spaces, so a failure shows registers in the same
     * base as the constants; only expected.length entries are compared, so got must be at least
     * that long.
     */
    private static void assertArrayEqualsHex(int[] expected, int[] got) {
        StringBuilder e = new StringBuilder(), g = new StringBuilder();
        for (int i = 0; i < expected.length; i++) {
            e.append(Integer.toHexString(expected[i])).append(' ');
            g.append(Integer.toHexString(got[i])).append(' ');
        }
        assertEquals(e.toString(), g.toString());
    }

    /** Every field and spinner position of the wizard pages. */
    private String pages() {
        StringBuilder s = new StringBuilder();
        // The flipper holds every page, so the snapshot covers hidden pages as well as the one
        // shown.
        collect(v(R.id.mpv_viewFlipper), s);
        return s.toString();
    }

    private static void collect(View view, StringBuilder s) {
        // Spinner is tested before ViewGroup, since a Spinner is a ViewGroup and would otherwise
        // be walked into its item views. Each value ends with a '|', so an empty field still keeps
        // its place in the string.
        if (view instanceof EditText)
            s.append(((EditText) view).getText()).append('|');
        else if (view instanceof Spinner)
            s.append(((Spinner) view).getSelectedItemPosition()).append('|');
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), s);
    }

    /** In a comma-decimal locale, as the app's users mostly have. */
    @Test
    @Config(qualifiers = "it")
    public void saveThenLoadBackAndShareListsTheFile() {
        // Loads from the instrument and adds a two-line note, so saving must keep a newline inside
        // a value.
        loadFromInstrument();
        ((EditText) v(R.id.et_note)).setText("tare=0\nok");
        // Snapshot of every page value before saving, compared after the file is loaded back.
        String saved = pages();
        click(R.id.butNext, 7);
        // Saves as "cell"; the file is then read as cell.zsg from the Z-SG folder.
        TestBench.saveAs(a, "cell");
        waitToast(R.string.save_success);
        String file = ReadAndWriteFiles.openConfigurationFile(new File(ReadAndWriteFiles.initFolders(a, "Z-SG"), "cell.zsg"));
        assertTrue(file, file.contains("SENSE RATIO=2.500000\n")); // numbers in the file do not follow the locale
        // A comma-decimal value is still parsed as 2.5 (delta 0).
        assertEquals(2.5f, new Configuration("[CONFIGURATION]\nSENSE RATIO=2,500000").getSenseRatio(), 0); // older files

        // Eight Back clicks from page 7: seven to page 0 and one to the main menu.
        click(R.id.butBack, 8);
        click(R.id.mcl_newConfig, 1);
        // A new configuration must change the pages, so the later match proves the values came
        // from the file and not from leftover views.
        assertNotEquals(saved, pages());
        click(R.id.butBack, 1);
        click(R.id.mcl_loadConfigFF, 1);
        // Picks the first file in the list dialog, then idles so the load runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, mainChild(a));
        // A configuration loaded from a file opens on page 1, not page 0.
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));
        assertEquals(saved, pages());

        click(R.id.butBack, 2);
        click(R.id.mcl_shareConfigFF, 1);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog lists the saved file as its first item.
        assertEquals("cell.zsg", share.getListView().getAdapter().getItem(0));
    }

    @Test
    public void spinnersDecideRowsUnitsAndDips() {
        click(R.id.mcl_newConfig, 1);
        // Moves through the pages one at a time; after each selection waitFor is used, since the
        // listeners that show rows and set units run after the looper turns.
        click(R.id.butNext, 1);
        select(R.id.zsgmu_spMode, 0);
        select(R.id.zsgmu_spWeightMeasureUnit, 0);
        TestBench.waitFor(() -> v(R.id.zsgmu_llCellFullScale).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v(R.id.zsgmu_llStandardWeight).getVisibility());
        assertEquals(View.GONE, v(R.id.zsgmu_llADCPolarity).getVisibility());
        // Unit label for the selected weight unit, position 0.
        TestBench.waitFor(() -> text(a, R.id.zsgmu_tvCellFullScale).equals("g"));

        click(R.id.butNext, 1);
        select(R.id.zsgmu_spOutputType, 1);
        // Output type position 1 sets the analog range labels to 0 V and 5 V.
        TestBench.waitFor(() -> text(a, R.id.zsgmu_tvAnalogOutMax).equals("5 V"));
        assertEquals("0 V", text(a, R.id.zsgmu_tvAnalogOutMin));
        assertEquals("g", text(a, R.id.zsgmu_tvNetWeightMaxOut));

        click(R.id.butNext, 1);
        assertEquals(View.GONE, v(R.id.zsgmu_llDigitalOutConfig).getVisibility());
        select(R.id.zsgmu_spInOutModeSelect, 0);
        select(R.id.zsgmu_spDigitalOutMode, 1);
        TestBench.waitFor(() -> v(R.id.zsgmu_llThresold).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, v(R.id.zsgmu_llNcNoOutMode).getVisibility());

        click(R.id.butNext, 1);
        select(R.id.zsgmu_spMeasureResolution, 0);
        TestBench.waitFor(() -> v(R.id.zsgmu_llResolution).getVisibility() == View.GONE);
        click(R.id.butNext, 1);
        select(R.id.zsgmu_spModbusConfiguration, 0);
        TestBench.waitFor(() -> v(R.id.zsgmu_llModbusProtocol).getVisibility() == View.GONE);

        click(R.id.butNext, 1);
        // The DIP switches on the page after Modbus reflect the selections made above; all eight
        // positions are compared as one string.
        DipSwitchesView dip = v(R.id.zsgmu_dip2);
        assertEquals("[true, false, true, false, false, true, true, true]",
                Arrays.toString(dip.getDipPosition()));
    }

    private String errorsShown() {
        // Names pair by index with the error indicator ids; the result lists the visible ones,
        // each followed by a space, or is empty.
        String[] names = {"threshold", "stable", "overweight", "negative"};
        int[] ids = {R.id.zsgmu_tc_errThreshold, R.id.zsgmu_tc_errStable,
                R.id.zsgmu_tc_errCellOverWeight, R.id.zsgmu_tc_errNegativeMeasure};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ids.length; i++)
            if (v(ids[i]).getVisibility() == View.VISIBLE)
                s.append(names[i]).append(' ');
        return s.toString();
    }

    @Test
    public void liveTestShowsReadingsTaresCalibratesAndBackStops() throws Exception {
        assertEquals("Z-SG", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        click(R.id.butTest, 1);
        assertEquals(2, mainChild(a));
        // The first reading needs a polling round, so waitLong is used.
        waitLong(() -> text(a, R.id.zsgmu_tc_net_weight).equals("123.5000"));
        assertEquals("49.95 %", text(a, R.id.zsgmu_tc_outputValue));
        assertEquals("12345", text(a, R.id.zsgmu_tc_adc_value));
        assertEquals("0-20 mA", text(a, R.id.zsgmu_tc_analogOut));
        assertEquals("OUTPUT", text(a, R.id.zsgmu_tc_InOutMode));
        assertEquals("EEPROM: 2.5000 mV/V", text(a, R.id.zsgmu_tc_cellRatio));
        assertEquals("Bipolar", text(a, R.id.zsgmu_tc_adcPolarity));
        assertEquals("threshold stable ", errorsShown());

        click(R.id.zsgmu_tc_btTareRam, 1);
        // The tare button is disabled while its command runs, and enabled again once register 0x44
        // holds 0xC1BA.
        assertFalse(v(R.id.zsgmu_tc_btTareRam).isEnabled());
        waitLong(() -> TestBench.register(0x44) == 0xC1BA && v(R.id.zsgmu_tc_btTareRam).isEnabled());
        assertEquals("threshold stable ", errorsShown());

        click(R.id.zsgmu_tc_btCalibration, 1);
        // Calibration is main child 3; Step 3 returns to the live test at main child 2.
        assertEquals(3, mainChild(a));
        click(R.id.zsgmu_clc_btStep3, 1);
        assertEquals(2, mainChild(a));

        click(R.id.zsgmu_tc_btTareRam, 1); // Back right after: the tare is not sent to the next instrument
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, mainChild(a));
        assertEquals("Z-SG", a.getSupportActionBar().getTitle().toString());
        // Back from the live test returns to the main menu and raises the stop flag.
        assertTrue(ModbusForZ_SG_MU.getIstance().isStopTestConfig());
        TestBench.waitForThreadsOf(ComunicationForZ_SG_MU.class); // the polling ends before the next test starts

        try (FileWriter w = new FileWriter("target/zsg-float-badc.properties")) {
            w.write("0=0x17\n2=3000\n3=0x0100\n"); // polarity 0 with the float-format bit set
        }
        TestBench.plug("target/zsg-float-badc.properties");
        a = TestBench.open(11);
        click(R.id.butTest, 1);
        // Waits until the polarity field is filled, which shows that a reading has arrived.
        waitLong(() -> !text(a, R.id.zsgmu_tc_adcPolarity).isEmpty());
        assertEquals("Bipolar", text(a, R.id.zsgmu_tc_adcPolarity));
        // Register 0x44 is still 0 on this instrument, so the tare clicked just before Back on the
        // earlier one did not reach it.
        assertEquals(0, TestBench.register(0x44));
    }

    @Test
    public void sendWithCalibrationRunsTheCalibrationSteps() {
        loadFromInstrument();
        click(R.id.butNext, 7);
        // Send with calibration, from the last page, opens the calibration screen with its "with"
        // title.
        click(R.id.butSend2, 1);
        waitLong(() -> mainChild(a) == 3
                && text(a, R.id.zsgmu_clc_title).equals(a.getString(R.string.zsgmu_clc_title_with)));
        // Standard weight as loaded from the instrument, before the dialog changes it.
        assertEquals("200.00", text(a, R.id.zsgmu_clc_net_standard_weight));

        click(R.id.zsgmu_clc_btStep1, 1);
        // Each step is checked by waiting for its command word in register 0x44.
        waitLong(() -> TestBench.register(0x44) == 0xC2FA);

        click(R.id.zsgmu_clc_btSetStandardWeight, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText("250");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitLong(() -> text(a, R.id.zsgmu_clc_net_standard_weight).equals("250.00"));
        // After 250 is entered, register 0x30 is expected to hold 0x437A.
        assertEquals(0x437A, TestBench.register(0x30));

        click(R.id.zsgmu_clc_btStep2, 1);
        waitLong(() -> TestBench.register(0x44) == 0xC60C);

        click(R.id.zsgmu_clc_btStep3, 1);
        // Step 3 here returns to the wizard, main child 1, not to the live test, and the stop flag
        // is raised.
        assertEquals(1, mainChild(a));
        assertTrue(ModbusForZ_SG_MU.getIstance().isStopTestConfig());
    }
}
