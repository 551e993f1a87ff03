package it.seneca.easysetupapp.s203ta_rc_d;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.seneca.easysetupapp.R;
import it.seneca.easysetupapp.TestBench;

import static it.seneca.easysetupapp.TestBench.checked;
import static it.seneca.easysetupapp.TestBench.click;
import static it.seneca.easysetupapp.TestBench.displayed;
import static it.seneca.easysetupapp.TestBench.mainChild;
import static it.seneca.easysetupapp.TestBench.pos;
import static it.seneca.easysetupapp.TestBench.shown;
import static it.seneca.easysetupapp.TestBench.text;
import static it.seneca.easysetupapp.TestBench.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the S203TA-D (id 2, flag 0) and S203RC-D (id 3, flag 1) screen, run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class S203TA_RC_DTest {
    private static final String TA = "src/test/resources/instruments/s203ta_d.properties";
    private static final String RC = "src/test/resources/instruments/s203rc_d.properties";
    /**
     * open reassigns this, so a test that opens a second instrument works on the new screen from
     * then on.
     */
    private S203TA_RC_D a;

    private void open(String registers, int id) {
        TestBench.plug(registers);
        a = TestBench.open(id);
    }

    private <T extends View> T v(int id) { return a.findViewById(id); }
    /**
     * Only the text is set, with no change of focus, unlike TestBench.type.
     */
    private void type(int id, String s) { ((EditText) v(id)).setText(s); }
    /**
     * After setting the position it idles the main looper until the spinner reports it, so
     * whatever the selection triggers has run before the caller checks.
     */
    private void choose(int id, int position) { ((Spinner) v(id)).setSelection(position); TestBench.waitFor(() -> pos(a, id) == position); }
    /**
     * Moves one page at a time, clicking Next while below n and Back while above, until the
     * flipper shows page n.
     */
    private void toPage(int n) { while (displayed(a, R.id.mpv_viewFlipper) != n) click(a, displayed(a, R.id.mpv_viewFlipper) < n ? R.id.butNext : R.id.butBack); }
    /**
     * The toasts are reset first, so an earlier success toast cannot satisfy the wait. Sending is
     * only done from page 8.
     */
    private void send() { toPage(8); ShadowToast.reset(); click(a, R.id.butSend); waitToast(a, R.string.success); }
    private boolean outputScalesEnabled() { return v(R.id.s203ta_rc_d_etStartScaleOutput).isEnabled() && v(R.id.s203ta_rc_d_etEndScaleOutput).isEnabled(); }
    /**
     * Clicks Back until the main flipper shows child 0, the start view.
     */
    private void toStart() { while (mainChild(a) != 0) click(a, R.id.butBack); }
    private void waitText(int id, String s) { TestBench.waitFor(() -> text(a, id).equals(s)); }
    /**
     * Word 0 is the float's high 16 bits and word 1 its low 16 bits. For 50f, with bits
     * 0x42480000, these are 0x4248 and 0x0000.
     */
    private static int word(float value, int i) { return (Float.floatToIntBits(value) >>> (16 - 16 * i)) & 0xFFFF; }
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** The display-mode button opens the spinner of the connection; the user picks a row of its dialog. */
    private void mode(int position) {
        click(a, R.id.s203ta_rc_d_tvTestConfigDispMod);
        // The click opened the spinner's own choice dialog, and picking a row of its list chooses
        // that mode.
        shadowOf(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
    }

    private void load() {
        click(a, R.id.mcl_loadConfigFD);
        // Waits for the pages, main child 1, and for a TA relation of 100.0, which both register
        // files give. This shows the load has filled the fields.
        TestBench.waitFor(() -> mainChild(a) == 1 && text(a, R.id.s203ta_rc_d_etTArelation).equals("100.0"));
    }

    private void startTest() {
        click(a, R.id.butTest);
        waitText(R.id.s203ta_rc_d_tvTCValue1, "230 V");
    }

    /** A test thread still running would stop the next test's one through the shared instance. */
    @After
    public void stopWorkers() throws InterruptedException {
        ModbusForS203TA_RC_D.getIstance().setStopTestConfig(true);
        // Waits up to 5 s for any thread still running the communication class's code to end.
        TestBench.waitForThreadsOf(ComunicationForS203TA_RC_D.class);
    }

    @Test
    public void opensWithNameDocumentsAndCableCheck() {
        open(TA, 2);
        assertEquals("S203TA-D", a.getSupportActionBar().getTitle());
        // The first document row's tag must name the model.
        assertTrue(((LinearLayout) v(R.id.mcl_listDocs)).getChildAt(0).getTag().toString().contains("S203TA-D"));
        assertTrue(v(R.id.mcl_loadConfigFD).isEnabled() && v(R.id.butSend).isEnabled() && v(R.id.butTest).isEnabled());
        TestBench.silence(true);
        shadowOf(a).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitFor(() -> !v(R.id.mcl_loadConfigFD).isEnabled() && !v(R.id.butSend).isEnabled() && !v(R.id.butTest).isEnabled());
        TestBench.silence(false);
        shadowOf(a).clickMenuItem(R.id.mnu_recheck);
        TestBench.waitFor(() -> v(R.id.butTest).isEnabled());
    }

    @Test
    public void newConfigurationShowsDefaultsAndTheModelBlock() {
        open(TA, 2);
        click(a, R.id.mcl_newConfig);
        toPage(1);
        assertEquals(0, pos(a, R.id.s203ta_rc_d_spModel));
        assertTrue(shown(a, R.id.s203ta_rc_d_taParams_ll) && !shown(a, R.id.s203ta_rc_d_endScale_Rogosky_ll));

        open(RC, 3);
        assertEquals("S203RC-D", a.getSupportActionBar().getTitle());
        click(a, R.id.mcl_newConfig);
        // New configuration shows the pages, main child 1.
        assertEquals(1, mainChild(a));
        toPage(1);
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spModel));
        // On the S203RC-D the model is fixed at position 1 and cannot be changed, and the Rogosky
        // end-scale block replaces the TA parameters.
        assertFalse(v(R.id.s203ta_rc_d_spModel).isEnabled());
        assertTrue(shown(a, R.id.s203ta_rc_d_endScale_Rogosky_ll) && !shown(a, R.id.s203ta_rc_d_taParams_ll));
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spEndScaleRogosky));
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spConnection));
        assertEquals("5.0", text(a, R.id.s203ta_rc_d_etTArelation));
        toPage(4);
        assertEquals("600.00", text(a, R.id.s203ta_rc_d_etEndScaleInput));
        assertEquals("4.00", text(a, R.id.s203ta_rc_d_etStartScaleOutput));
        assertEquals("mA", text(a, R.id.s203ta_rc_d_unityEndScaleAnalogOutput));
        // With the default output the end scale of the output cannot be edited.
        assertFalse(v(R.id.s203ta_rc_d_etEndScaleOutput).isEnabled());
        toPage(5);
        assertEquals("1000.00000", text(a, R.id.s203ta_rc_d_etActivePowerCoefficient));
        assertEquals("1", text(a, R.id.s203ta_rc_d_etProducePulseEvery));
        assertEquals(6, pos(a, R.id.s203ta_rc_d_spDigitalOutputCounter));
        toPage(7);
        assertEquals("1", text(a, R.id.s203ta_rc_d_etModbusAddress));
        assertEquals(4, pos(a, R.id.s203ta_rc_d_spBaudRate));
    }

    @Test
    public void loadFromInstrumentShowsItsRegisters() {
        open(RC, 3);
        load();
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));
        // The model block follows the loaded model only after the load is handled, so the test
        // waits for it.
        TestBench.waitFor(() -> shown(a, R.id.s203ta_rc_d_endScale_Rogosky_ll));
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spModel));
        assertEquals(2, pos(a, R.id.s203ta_rc_d_spEndScaleRogosky));
        assertTrue(checked(a, R.id.s203ta_rc_d_chTvPresent) && checked(a, R.id.s203ta_rc_d_chPowerSupplyComp));
        assertEquals("2.0", text(a, R.id.s203ta_rc_d_etTVrelation));
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spPowerSupplyComp));
        toPage(2);
        assertEquals("30", text(a, R.id.s203ta_rc_d_etIntervalMeasureActivePower));
        assertTrue(text(a, R.id.s203ta_rc_d_tvCutOffCurrentDesc).contains(" 800 "));
        toPage(3);
        assertEquals("1.01000", text(a, R.id.s203ta_rc_d_etCoef_A_phaseA));
        assertEquals("0.97000", text(a, R.id.s203ta_rc_d_etCoef_V_phaseC));
        toPage(4);
        assertEquals(1, pos(a, R.id.s203ta_rc_d_spOutputPhase));
        assertEquals(0, pos(a, R.id.s203ta_rc_d_spOutputType));
        assertEquals("500.00", text(a, R.id.s203ta_rc_d_etEndScaleInput));
        assertEquals("10.00", text(a, R.id.s203ta_rc_d_etEndScaleOutput));
        toPage(5);
        assertEquals("1.00000", text(a, R.id.s203ta_rc_d_etReactivePowerCoefficient));
        assertEquals(2, pos(a, R.id.s203ta_rc_d_spDigitalOutputCounter));
        assertEquals("10", text(a, R.id.s203ta_rc_d_etProducePulseEvery));
        toPage(6);
        assertTrue(checked(a, R.id.s203ta_rc_d_chCountersReinitializaton));
        assertEquals("70000", text(a, R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseA));
        // The total is shown, not read from a register: positive minus negative, as the 1500 − 200
        // = 1300 check in the page test confirms.
        assertEquals("69900", text(a, R.id.s203ta_rc_d_tvActivePowerInitialTotalPhaseA));
        toPage(7);
        assertTrue(checked(a, R.id.s203ta_rc_d_chLockValue) && checked(a, R.id.s203ta_rc_d_chEnablePassword));
        assertEquals("5", text(a, R.id.s203ta_rc_d_etModbusAddress));
        assertEquals(2, pos(a, R.id.s203ta_rc_d_spParityBit));
        assertEquals("3", text(a, R.id.s203ta_rc_d_etResponseDelay));

        // A load from a silent instrument must end in the read-error toast.
        TestBench.silence(true);
        toStart();
        click(a, R.id.mcl_loadConfigFD);
        waitToast(a, R.string.errorRead);
    }

    @Test
    public void sendWritesThePagesToTheInstrument() {
        open(TA, 2);
        load();
        type(R.id.s203ta_rc_d_etTArelation, "50");
        toPage(8);
        click(a, R.id.butSend);
        // The wait makes sure the send reached its later writes before the success toast is
        // awaited.
        TestBench.waitFor(() -> TestBench.register(0x83) >= 0xBADA); // the reactive counters are being written
        waitToast(a, R.string.success);
        // The typed 50 reaches registers 0x12 and 0x13 as its two float words, high word first.
        assertEquals(word(50f, 0), TestBench.register(0x12));
        assertEquals(word(50f, 1), TestBench.register(0x13));
        assertEquals(0x0502, TestBench.register(0x19));
        assertEquals(10, TestBench.register(0x24));
        assertEquals(0, TestBench.register(0x2C));
        // the last counter written, 70000 = 0x1_1170
        assertEquals(1, TestBench.register(0x27));
        assertEquals(0x1170, TestBench.register(0x28));
        assertEquals(0xDEAD, TestBench.register(0x83));

        // A send to a silent instrument must end in the write-error toast.
        TestBench.silence(true);
        click(a, R.id.butSend);
        waitToast(a, R.string.errorWrite);
    }

    @Test
    public void loadAfterANewConfigurationKeepsTheLoadedScales() {
        open(TA, 2);
        click(a, R.id.mcl_newConfig);
        toPage(4);
        // Output type 4 makes the output scales editable, so the -8 and 8 typed below are taken.
        choose(R.id.s203ta_rc_d_spOutputDimension, 2);
        choose(R.id.s203ta_rc_d_spOutputType, 4);
        type(R.id.s203ta_rc_d_etEndScaleInput, "45000");
        type(R.id.s203ta_rc_d_etStartScaleOutput, "-8");
        type(R.id.s203ta_rc_d_etEndScaleOutput, "8");
        send();
        // This keeps a snapshot of 0x17 registers from 0x10, so later sends of loaded
        // configurations can be compared with this send.
        int[] sent = TestBench.registers(0x10, 0x17);
        TestBench.saveAs(a, "scales");
        waitToast(a, R.string.save_success);

        // The same checks run after a load from the instrument and after a load from the file.
        // Each starts from a new configuration, so the values shown must come from the load.
        for (int load : new int[]{R.id.mcl_loadConfigFD, R.id.mcl_loadConfigFF}) {
            toStart();
            click(a, R.id.mcl_newConfig);
            toStart();
            click(a, load);
            if (load == R.id.mcl_loadConfigFF)
                shadowOf(dialog()).clickOnItem(0);
            TestBench.waitFor(() -> mainChild(a) == 1);
            toPage(4);
            assertEquals("45000.00", text(a, R.id.s203ta_rc_d_etEndScaleInput));
            assertEquals("-8.00", text(a, R.id.s203ta_rc_d_etStartScaleOutput));
            assertEquals("8.00", text(a, R.id.s203ta_rc_d_etEndScaleOutput));
            assertTrue(outputScalesEnabled());
            send();
            // Sending the loaded configuration must write exactly the same registers as the first
            // send.
            assertArrayEquals(sent, TestBench.registers(0x10, 0x17));
        }

        // the loaded scales can be edited and sent; a load of a 4-20 mA output locks them again
        toPage(4);
        type(R.id.s203ta_rc_d_etStartScaleOutput, "-9");
        send();
        // The edited -9 lands in register 0x1F as its high float word.
        assertEquals(word(-9f, 0), TestBench.register(0x1F));
        toStart();
        click(a, R.id.mcl_newConfig);
        // Sending a new configuration puts the default output on the instrument, which the
        // instrument load below brings back.
        send();
        toStart();
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(dialog()).clickOnItem(0);
        toPage(4);
        // The file still holds the scaled output, so its load leaves both scale fields editable.
        assertTrue(outputScalesEnabled());
        toStart();
        click(a, R.id.mcl_loadConfigFD);
        TestBench.waitFor(() -> mainChild(a) == 1);
        toPage(4);
        assertEquals("4.00", text(a, R.id.s203ta_rc_d_etStartScaleOutput));
        // The instrument now holds the default output, so its load shows 4.00 and locks both
        // fields.
        assertFalse(v(R.id.s203ta_rc_d_etStartScaleOutput).isEnabled() || v(R.id.s203ta_rc_d_etEndScaleOutput).isEnabled());
    }

    @Test
    public void pagesStepAndFieldsFollowTheirRules() {
        open(TA, 2);
        click(a, R.id.mcl_newConfig);
        toPage(8);
        // Next is disabled on the last page, page 8, and works again after one Back.
        assertFalse(v(R.id.butNext).isEnabled());
        click(a, R.id.butBack);
        assertEquals(7, displayed(a, R.id.mpv_viewFlipper));
        assertTrue(v(R.id.butNext).isEnabled());
        toStart();
        assertEquals(0, mainChild(a));

        click(a, R.id.mcl_newConfig);
        toPage(1);
        type(R.id.s203ta_rc_d_etTArelation, "100");
        // A TA relation of 100 makes the cut-off description show 1000. Clicking the TA-present
        // box resets the relation to 5.00 and hides the second TA block.
        assertTrue(text(a, R.id.s203ta_rc_d_tvCutOffCurrentDesc).contains(" 1000 "));
        click(a, R.id.s203ta_rc_d_chTaPresent);
        assertEquals("5.00", text(a, R.id.s203ta_rc_d_etTArelation));
        assertFalse(shown(a, R.id.s203ta_rc_d_taParam2_ll));
        choose(R.id.s203ta_rc_d_spConnection, 0);
        // Connection 0 forces output phase 3 and locks the phase spinner; connection 2 sets it
        // back to 0.
        assertEquals(3, pos(a, R.id.s203ta_rc_d_spOutputPhase));
        assertFalse(v(R.id.s203ta_rc_d_spOutputPhase).isEnabled());
        choose(R.id.s203ta_rc_d_spConnection, 2);
        assertEquals(0, pos(a, R.id.s203ta_rc_d_spOutputPhase));
        toPage(4);
        choose(R.id.s203ta_rc_d_spOutputType, 4);
        // Output type 4 enables the output end scale with 10.00, and output dimension 1 sets the
        // input end scale to 5000.00 in mA.
        assertTrue(v(R.id.s203ta_rc_d_etEndScaleOutput).isEnabled());
        assertEquals("10.00", text(a, R.id.s203ta_rc_d_etEndScaleOutput));
        choose(R.id.s203ta_rc_d_spOutputDimension, 1);
        assertEquals("5000.00", text(a, R.id.s203ta_rc_d_etEndScaleInput));
        assertEquals("mA", text(a, R.id.s203ta_rc_d_unityEndScaleAnalogInput));
        toPage(6);
        type(R.id.s203ta_rc_d_etNegativeActivePowerInitialPhaseB, "200");
        type(R.id.s203ta_rc_d_etPositiveActivePowerInitialPhaseB, "1500");
        // The total is positive minus negative: 1500 − 200 = 1300.
        assertEquals("1300", text(a, R.id.s203ta_rc_d_tvActivePowerInitialTotalPhaseB));
        toPage(7);
        choose(R.id.s203ta_rc_d_spStopBit, 1);
        choose(R.id.s203ta_rc_d_spParityBit, 1);
        // Choosing parity 1 after stop bit 1 sets the stop bit back to position 0.
        assertEquals(0, pos(a, R.id.s203ta_rc_d_spStopBit));
    }

    @Test
    public void saveThenLoadBackAndShare() {
        open(TA, 2);
        click(a, R.id.mcl_newConfig);
        type(R.id.et_note, "Plant=4");
        toPage(1);
        type(R.id.s203ta_rc_d_etTArelation, "100");
        toPage(8);
        TestBench.saveAs(a, "plant");
        waitToast(a, R.string.save_success);

        toStart();
        click(a, R.id.mcl_newConfig);
        // The new configuration shows 5.0 again, so the later 100.0 can only come from loading the
        // file.
        assertEquals("5.0", text(a, R.id.s203ta_rc_d_etTArelation));
        toStart();
        click(a, R.id.mcl_loadConfigFF);
        shadowOf(dialog()).clickOnItem(0);
        TestBench.waitFor(() -> text(a, R.id.s203ta_rc_d_etTArelation).equals("100.0"));
        // The note is saved and restored along with the page values.
        assertEquals("Plant=4", text(a, R.id.et_note));
        assertEquals(1, displayed(a, R.id.mpv_viewFlipper));

        toStart();
        click(a, R.id.mcl_shareConfigFF);
        // The share list shows the saved file with the extension this screen adds.
        assertEquals("plant.s203tad", dialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void liveTestShowsMeasuresInTheChosenMode() {
        open(TA, 2);
        assertEquals("S203TA-D", TestBench.tapTestAsCableComesOut(a)); // no test starts, and Test works again later
        startTest();
        assertEquals(2, mainChild(a));
        assertEquals("Voltage", text(a, R.id.s203ta_rc_d_tvTCLabel1));
        assertEquals("4 A", text(a, R.id.s203ta_rc_d_tvTCValue2));
        assertEquals("2400 W", text(a, R.id.s203ta_rc_d_tvTCValue3));
        assertEquals("0.900", text(a, R.id.s203ta_rc_d_tvTCValue4));
        assertTrue(shown(a, R.id.s203ta_rc_d_tvTC_allarmNO) && !shown(a, R.id.s203ta_rc_d_tvTC_allarmPower));

        mode(3);
        // Mode 3 shows per-phase currents. Mode 11 shows the analog output and hides the measure
        // block.
        waitText(R.id.s203ta_rc_d_tvTCValue1, "5.0 A");
        assertEquals("Phase A", text(a, R.id.s203ta_rc_d_tvTCLabel1));
        assertEquals("3.0 A", text(a, R.id.s203ta_rc_d_tvTCValue3));
        mode(11);
        waitText(R.id.s203ta_rc_d_tvTC_OutputValue, "5.00 V");
        assertEquals("Voltage", text(a, R.id.s203ta_rc_d_tvTC_OutputDimension));
        assertFalse(shown(a, R.id.s203ta_rc_d_TC_measure_ll));

        click(a, R.id.test_butBack);
        // Back on the test view returns to the start view and restores the instrument's title.
        assertEquals(0, mainChild(a));
        assertEquals("S203TA-D", a.getSupportActionBar().getTitle());
    }

    @Test
    public void singlePhaseConnectionShowsPhaseARows() {
        open(RC, 3);
        click(a, R.id.mcl_newConfig);
        toPage(1);
        choose(R.id.s203ta_rc_d_spConnection, 2);
        toPage(6);
        click(a, R.id.s203ta_rc_d_chCountersReinitializaton);
        send();
        // Connection position 2 is written to register 0x1B.
        assertEquals(2, TestBench.register(0x1B));
        toStart();
        startTest();
        assertEquals("5 A", text(a, R.id.s203ta_rc_d_tvTCValue2));
        assertEquals("1000 W", text(a, R.id.s203ta_rc_d_tvTCValue3));
        // With one phase, the phase B alarm is hidden, and energy mode leaves its fourth row
        // hidden.
        assertFalse(shown(a, R.id.s203ta_rc_d_tvTC_allarmPhaseB));
        mode(1);
        waitText(R.id.s203ta_rc_d_tvTCLabel1, "Active energy");
        assertFalse(shown(a, R.id.s203ta_rc_d_tvTCLabel4));
    }

    @Test
    public void resetEnergyCountersReachesTheInstrument() {
        open(TA, 2);
        startTest();
        click(a, R.id.test_butNext);
        // The button on the test view writes this value to register 0x83, and the screen stays on
        // the test view, main child 2.
        TestBench.waitFor(() -> TestBench.register(0x83) == 0xB01A);
        assertEquals(2, mainChild(a));
    }
}
